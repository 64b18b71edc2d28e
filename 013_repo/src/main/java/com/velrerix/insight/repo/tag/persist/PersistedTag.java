package com.velrerix.insight.repo.tag.persist;

import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.util.ObjectUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * JPA entity for one tag. The name is unique, so a second insert of the same name fails with a
 * data integrity violation. Identity for equals and hashCode is the name, so detached and managed
 * copies of one tag collapse in a summary's tag set.
 */
@Entity(name=PersistedTag.ENTITY_NAME)
@Table(name="TAGS")
@NamedQueries({@NamedQuery(name="queryAllTags", query="SELECT g FROM " + PersistedTag.ENTITY_NAME + " g"),
			   @NamedQuery(name="queryTagByName",
					query="SELECT g FROM " + PersistedTag.ENTITY_NAME + " g where g.name = :name"),
			   @NamedQuery(name="queryTagCount", query="SELECT count(g.id) FROM " + PersistedTag.ENTITY_NAME + " g")
})
public class PersistedTag {
	public static final String ENTITY_NAME = "Tag";

	// The id is generated by the provider and is unset before persisting. It is left out of equals
	// and hashCode so the hash does not change on persist.
	@Id @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="id")
	private Long id;

	// updatable=false fixes the name once inserted, keeping the entity's hash stable for its
	// lifetime.
	@Column(name="name", nullable=false, updatable=false, unique=true)
	private String name;

	protected PersistedTag() {
		// for JPA
	}

	public PersistedTag(Tag tag) {
		this.name = tag.getName();
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PersistedTag))
			return false;
		// Only the name counts, so a new unsaved entity equals the stored one with the same name.
		return ObjectUtil.typedEquals(name, ((PersistedTag) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
