package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.resource.ResourceRepo;

/**
 * Abstract CDimension for resource-based dimensions.
 */
public abstract class AbstractResourceDimension<M extends CMember, K extends AbstractResourceMemberKey<?>>
                            implements CDimension {
    private final CDimensionKey dimKey;
    private final ResourceRepo repo;
    private final M allMember;
    private final MemberAssociationsCache assocCache;
    
    /**
     * allMember is built before repo and assocCache are assigned, so getMemberByKey must not use
     * them while creating the all member.
     */
    public AbstractResourceDimension(CDimensionKey dimKey, ResourceRepo repo, MemberAssociationsCache assocCache) {
        this.dimKey = dimKey;
        // Unchecked cast; a subclass whose getMemberByKey returns another member type fails later,
        // not here.
        allMember = (M) getMemberByKey(createAllMemberKey());
        this.repo = repo;
        this.assocCache = assocCache;
    }
    
    /**
     * @return the member key for a member that represents all members of this dimension.
     */
    protected abstract K createAllMemberKey();
    
    /**
     * Creates a member corresponding to a key. For derived classes, 
     * can assume that the key is of the corresponding key type.
     * 
     * @param key
     * @return the member with that key.
     */
    protected CMember createMemberFromKey(CMemberKey key) {
        return getMemberByKey(key);
    }
    
    public MemberAssociationsCache getAssociationsCache() {
        return assocCache;
    }
    
    public M getAllMember() {
        return allMember;
    }

    protected ResourceRepo getResourceRepo() {
        return repo;
    }
    /* (non-Javadoc)
     * @see com.velrerix.insight.repo.chronur.ccube.CDimension#getKey()
     */
    public CDimensionKey getKey() {
        return dimKey;
    }
    
    /**
     * Equality and hash rest only on the dimension key plus the concrete class, so two instances
     * with different repos or caches are equal.
     */
    @Override
    public int hashCode() {
        return dimKey.hashCode();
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
        
        AbstractResourceDimension<?,?> other = (AbstractResourceDimension<?,?>) obj;
        
        return dimKey.equals(other.dimKey);
    }
}
