package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Various useful methods and {@link Comparator}-s for manipulating {@link Resource}-s
 */
public abstract class ResourceUtil {
    /**
     * Extracts the resource keys
     * @param resources A {@link Collection} of {@link Resource} objects
     * @return A {@link List} of the resource keys - same size as the collection
     */
    public static List<ResourceKey> getKeys(Collection<? extends Resource> resources) {
        // Pre-sizing to the collection size avoids regrowth; the result keeps the iteration order
        // of the input, and a null collection fails here with a NullPointerException.
        List<ResourceKey> res=new ArrayList<ResourceKey>(resources.size());
        for (Resource r : resources) {
            res.add(r.getKey());
        }
        
        return res;
    }
    
    /**
     * Resolves a hierarchy (which includes also the original resource) of the source resource
     * @param r The {@link Resource} for which the hierarchy is requested
     * @return A {@link Collection} of {@link AncestorRelationship} between the original resource
     * and all its ancestors. The original resource is allocated an {@link AncestorRelationship#getDegree()}
     * of ZERO, its (direct) parent (-es) degree ONE, etc. Never {@code null}/empty.
     */
    public static Collection<AncestorRelationship> getHierarchy(Resource r) {
        // Read up front only so that the failure message below can name the type.
        ResourceType type=r.getType();
        Collection<AncestorRelationship> res=new ArrayList<AncestorRelationship>();
        // the resource itself is by definition a degree=0 relation
        res.add(new AncestorRelationship(r.getKey(), 0));
        
        // Only AbstractResource can report ancestors; any other Resource implementation is
        // rejected rather than returned with just its own degree-0 entry.
        if (r instanceof AbstractResource) {
            res.addAll(((AbstractResource) r).getAncestors());
        } else {
            throw new IllegalStateException("Unhandled resource type [" + type + "]");
        }
        
        return res;
    }
    
    /**
     * @param r The {@link Resource} for which the hierarchy is requested
     * @return A {@link Set} of {@link ResourceKey} that represent all the ancestor keys
     * (including the original resource). Never {@code null}/empty
     * @see #getHierarchy(Resource)
     */
    public static Set<ResourceKey> getHierarchyKeys(Resource r) {
        // Duplicate ancestor keys (for example a grandparent reached through two parents) collapse
        // to one entry in the set, so it can be smaller than the hierarchy.
        Collection<AncestorRelationship> hier=getHierarchy(r);
        Set<ResourceKey>                 res=new HashSet<ResourceKey>(hier.size());
        for (AncestorRelationship a : hier) {
            res.add(a.getAncestorKey());
        }
        
        return res;
    }
    
    /**
     * {@link Comparator} object that sorts {@link Resource}-s by their label
     */
    public static final Comparator<Resource> BY_LABEL_COMPARATOR=new Comparator<Resource>() {
        public int compare(Resource o1, Resource o2) {
            // A null resource compares as a null label, so nulls are handed to safeCompare instead
            // of failing here.
            String    l1=(o1 == null) ? null : o1.getLabel();
            String    l2=(o2 == null) ? null : o2.getLabel();
            return StringUtil.safeCompare(l1, l2);
        }
    };

    /**
     * {@link Comparator} object that sorts {@link Resource}-s by their {@link com.velrerix.insight.intercept.resource.ResourceKey}
     */
    public static final Comparator<Resource> BY_KEY_COMPARATOR=new Comparator<Resource>() {
        public int compare(Resource o1, Resource o2) {
            // A null resource maps to a null key, which is left to the key comparator to order.
            ResourceKey    k1=(o1 == null) ? null : o1.getKey();
            ResourceKey    k2=(o2 == null) ? null : o2.getKey();
            return  ResourceKey.BY_OBJECT_NAME_COMPARATOR.compare(k1, k2);
        }
    };

    /**
     * {@link Comparator} that orders application-aware resources <U>AFTER</U> those that do not
     * have an associated application
     */
    public static class DependencyComparator implements Comparator<Resource> {
    	/**
    	 * Shared stateless instance; the field is not final, so it can be reassigned.
    	 */
    	public static DependencyComparator INSTANCE=new DependencyComparator();
    
    	public int compare(Resource a, Resource b) {
    		// Subtracting cannot overflow because scores range only from 0 to 5.
    		int    aScore=calculateScore(a),
    			   bScore=calculateScore(b);
    		return aScore - bScore;
    	}
    
    	/**
    	 * Example: a resource that is server-aware and application-aware scores 2, and one that is
    	 * also external-resource-aware scores 4, so more "aware" resources sort later.
    	 */
    	public static int calculateScore(Resource a) {
    		return (((a instanceof ServerAwareResource) ? 1 : 0)
    			  + ((a instanceof ApplicationAwareResource) ? 1 : 0)
    			  + ((a instanceof EndPointAwareResource) ? 1 : 0)
    			  + ((a instanceof ExternalResourceAwareResource) ? 2 : 0)
    			  );
    	}
    }
}
