/*
 * Pairs a serializable value with the class name of its runtime type, and unwraps collections of
 * such pairs into their bare values.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Used to bundle serialized objects with their actual data type
 */
public class JsonMessageWrapper implements Serializable {
	private static final long serialVersionUID = 7219416874823359232L;
	private final String dataType;
	private final Serializable dataValue;
	
	/**
	 * A null value throws IllegalStateException, so every instance holds both a value and a type
	 * name.
	 */
	public JsonMessageWrapper (Serializable data) {
		dataValue = data;
		if (data == null) {
			throw new IllegalStateException("No value provided");
		}
		// For example, a Long value gives the type name java.lang.Long.
		dataType = data.getClass().getName();
	}
	
	public final String getDataType() {
		return dataType;
	}

	public final Serializable getDataValue() {
		return dataValue;
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(getDataType())
			 + ObjectUtil.hashCode(getDataValue())
			 ;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (this == obj) return true;
		if (getClass() != obj.getClass()) return false;
		
		JsonMessageWrapper    other=(JsonMessageWrapper) obj;
		return (StringUtil.safeCompare(getDataType(), other.getDataType()) == 0)
			&& ObjectUtil.typedEquals(getDataValue(), other.getDataValue())
			;
	}

	@Override
	public String toString() {
		// Shows only the value, not its type name.
		return String.valueOf(getDataValue());
	}

	public static final List<Serializable> extractPayload (Collection<? extends JsonMessageWrapper> wrappers) {
		// When the collection has no elements, the shared empty list is returned. Otherwise the
		// values are copied into a new list in the collection's iteration order.
		if (ListUtil.size(wrappers) <= 0) {
			return Collections.emptyList();
		}
		
		List<Serializable>	result=new ArrayList<Serializable>(wrappers.size());
		for (JsonMessageWrapper w : wrappers) {
			result.add(w.getDataValue());
		}
		
		return result;
	}
}
