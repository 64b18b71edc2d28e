package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;

import java.util.Collections;
import java.util.Set;

/**
 * Abstract implementation of CMember based on AbstractResourceDimension.
 */
public abstract class AbstractResourceMember<K extends AbstractResourceMemberKey<?>, D extends AbstractResourceDimension<?,?>> 
    implements CMember {
    private final K key;
    private final D dimension;
    private final int hashCode;

    
    /**
     * The hash is computed once at construction, so key and dimension must not change their own
     * hash afterwards.
     */
    public AbstractResourceMember(K key, D dim) {
        this.key = key;
        this.dimension = dim;
        this.hashCode = computeHashCode(key, dim);
    }
    
    private int computeHashCode(K key, D dim) {
        final int prime = 31;
        int result = 1;
        result = prime * result + key.hashCode();
        result = prime * result + dim.hashCode();
        return result;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.repo.chronur.ccube.CMember#getKey()
     */
    public K getKey() {
        return key;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.repo.chronur.ccube.CMember#getDimension()
     */
    public D getDimension() {
        return dimension;
    }
    
    public boolean isAll() {
        return getKey().isAll();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (getKey().isAll() ? "all" : getKey().getKey()) + "]";  
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.insight.repo.chronur.ccube.CMember#getAssociations(com.velrerix.insight.repo.chronur.ccube.CAddress, com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType)
     */
    @Override
    public Set<CMemberAssociation> getAssociations(CAddress address, CMemberAssociationType type) {
        // Only ROLLS_UP_FROM is answered; every other association type yields an empty set.
        if (!type.equals(CMemberAssociationType.ROLLS_UP_FROM)) {
            return Collections.emptySet();
        }
        
        // the default behavior is for it to be a ROLLS_UP_FROM association
        return getAssociations(address);
    }
    
    /**
     * Gets a set of associations that have been cached.
     * 
     * @param key the key for lookup
     * @return <code>null</code> if no value cached
     */
    protected Set<CMemberAssociation> getCachedAssociations(Object key) {
        return dimension.getAssociationsCache().getAssociations(key);
    }

    /**
     * Sets a set of associations to cache.
     * 
     * @param key the key to cache at
     * @param assoc the associations to cache
     */
    protected void setCachedAssociations(Object key, Set<CMemberAssociation> assoc) {
        dimension.getAssociationsCache().cacheAssociations(key, assoc);  
    }
    
    @Override
    public int hashCode() {
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        AbstractResourceMember<?,?> other = (AbstractResourceMember<?,?>) obj;
        
        // Null checks mirror the standard generated form; computeHashCode would already have
        // failed on a null key or dimension.
        if (dimension == null) {
            if (other.dimension != null) {
                return false;
            }
        } else if (!dimension.equals(other.dimension)) {
            return false;
        }
        
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        
        return true;
    }
}
