/*
 * JPA data access for tags. Every method runs in a read-only transaction unless it declares
 * otherwise, and createTag and removeAllTags override this to write. Lookups use named queries by
 * name. findTag turns "no such tag" into null instead of an exception.
 */
package com.velrerix.insight.repo.tag.persist;

import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.repo.tag.Tag;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@InsightRepository
public class JpaTagDAO implements TagDAO {
	public JpaTagDAO() {
		super();
	}

	/**
	 * The persistence container injects this EntityManager, and it is used by every method.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * REQUIRES_NEW suspends any caller transaction, so the insert commits or fails on its own, and
	 * a failure surfaces when this call ends without rolling back the caller's work.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public PersistedTag createTag(Tag tag) {
		final PersistedTag res = new PersistedTag(tag);
		entityManager.persist(res);
		return res;
	}

	@Override
	public Collection<PersistedTag> findAllTags() {
		return entityManager.createNamedQuery("queryAllTags", PersistedTag.class).getResultList();
	}

	@Override
	public PersistedTag findTag(Tag tag) {
		// getSingleResult throws when no row matches, and each of the three "not found" exceptions
		// is mapped to null. A query that returns several rows is not caught and propagates.
		try {
			return entityManager.createNamedQuery("queryTagByName", PersistedTag.class).setParameter("name", tag.getName()).getSingleResult();
		} catch (NoResultException e) {
			return null;
		} catch (EntityNotFoundException e) {
			return null;
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public List<ApplicationStat> getStats() {
		// The count is cast to Number rather than a specific type, so any numeric result type the
		// provider returns works.
		Number numResources = (Number) entityManager.createNamedQuery("queryTagCount").getSingleResult();
		return Arrays.asList(new ApplicationStat("Tag", numResources.longValue()));
	}

	@SuppressWarnings("synthetic-access")
	@Override
	@Transactional(readOnly = false)
	public void removeAllTags() {
		// A bulk JPQL delete bypasses the persistence context, so tag entities already loaded
		// there are not detached or removed.
		entityManager.createQuery("DELETE from Tag").executeUpdate();
	}
}
