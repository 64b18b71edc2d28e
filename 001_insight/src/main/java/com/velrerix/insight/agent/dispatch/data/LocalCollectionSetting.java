/*
 * Immutable-looking name/value pair for one collection setting, used as the element of the
 * settings lists sent in configuration sync messages. The public constructor requires both parts
 * to be non-null, while the package-private setters check nothing. Equality and hashing use both
 * name and value.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;

public class LocalCollectionSetting implements Serializable {
	private static final long serialVersionUID = -1900994354033195180L;
	private CollectionSettingName _name;
	private Serializable _value;
	LocalCollectionSetting () {
		super();
	}

	public LocalCollectionSetting (CollectionSettingName name, Serializable value) {
		_name = name;
		// Either part being null throws IllegalStateException; the name field is already assigned
		// when that happens.
		if ((name == null) || (value == null)) {
			throw new IllegalStateException("Incomplete setting");
		}

		_value = value;
	}
	
	public CollectionSettingName getName () {
		return _name;
	}
	
	void setName (CollectionSettingName name) {
		_name = name;
	}
	
	public Serializable getValue () {
		return _value;
	}
	
	void setValue (Serializable value) {
		_value = value;
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Sums the two component hashes, consistent with equals comparing both components.
		return ObjectUtil.hashCode(getName()) + ObjectUtil.hashCode(getValue());
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// Exact class match, so a subclass instance never equals a plain setting.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		LocalCollectionSetting  other=(LocalCollectionSetting) obj;
		return ObjectUtil.typedEquals(getName(), other.getName())
			&& ObjectUtil.typedEquals(getValue(), other.getValue())
			;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getName() + "=" + getValue();
	}
}
