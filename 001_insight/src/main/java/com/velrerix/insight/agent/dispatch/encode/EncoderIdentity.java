/*
 * Interns encoder identities by their string id, so valueOf hands back the instance already
 * registered for that id when there is one. The registry is a synchronized WeakHashMap keyed by
 * the id string, and readResolve routes deserialized objects through valueOf so they map onto the
 * registered instance. Equality and hashing rest on the id string alone.
 */
package com.velrerix.insight.agent.dispatch.encode;

import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Used to provide a unique identity for the result of an {@link Encoder}
 */
public class EncoderIdentity implements Serializable {
    private static final long serialVersionUID = 4566743504398472053L;
    /**
     * The synchronized wrapper guards each single map call.
     */
    private static final Map<String,EncoderIdentity>    idsMap=
            Collections.synchronizedMap(new WeakHashMap<String,EncoderIdentity>());

    private String id;
    EncoderIdentity() {
        super();
    }
    
    private EncoderIdentity(String idValue) {
    	this();
    	id = idValue;
    }
    
    public String getId() {
    	return id;
    }
    
    void setId(String idValue) {
    	if (StringUtil.isEmpty(idValue)) {
    		throw new IllegalStateException("No identity provided");
    	}
    	
    	id = idValue;
    }

    @Override
    public int hashCode() {
    	return ObjectUtil.hashCode(getId());
    }
    
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		// use opaque String identity
		final EncoderIdentity	other=(EncoderIdentity) obj;
		return ObjectUtil.typedEquals(getId(), other.getId());
	}
    
    @Override
    public String toString() {
        return getId();
    }

    /**
     * An empty id after deserialization is reported as a corrupted stream instead of being
     * registered.
     */
    public Object readResolve() throws ObjectStreamException {
        if (StringUtil.isEmpty(id)) {
            throw new StreamCorruptedException("No current identifier");
        }
        
        return valueOf(id);
    }
    /**
     * @param idValue The requested value - must not be {@code null}/empty
     * @return A registered instance with the same value
     */
    public static final EncoderIdentity valueOf(String idValue) {
    	if (StringUtil.isEmpty(idValue)) {
    		throw new IllegalArgumentException("No identity provided");
    	}
    	
    	// Repeated calls with the same id return the registered object.
    	EncoderIdentity	id=idsMap.get(idValue);
    	if (id == null) {
    		id = new EncoderIdentity(idValue);
    		idsMap.put(idValue, id);
    	}
    	
    	return id;
    }
}
