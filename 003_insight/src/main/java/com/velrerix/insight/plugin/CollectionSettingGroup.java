/*
 * Extends a setting candidate with the set of server agents that reported it, so each group is one
 * name/value pair plus its voters, and the vote count is the number of distinct agents. Groups are
 * combined through merge, which returns a new group and changes neither input. Groups sort by
 * descending vote count, and equality also requires the same agent sets.
 */
package com.velrerix.insight.plugin;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CollectionSettingGroup extends CollectionSettingCandidate implements Comparable<CollectionSettingGroup>{

    private final HashSet<ServerResource> agents = new HashSet<ServerResource>();
    
    public CollectionSettingGroup(CollectionSettingName settingName, Serializable settingValue, ServerResource...serverAgents) {
        // When ArrayUtil reports no agents, an empty list is passed instead of wrapping the array;
        // duplicate agents collapse in the set, so passing agent A twice counts as one vote.
        this(settingName, settingValue, ArrayUtil.length(serverAgents) <= 0 ? Collections.<ServerResource>emptyList() : Arrays.asList(serverAgents));
    }

    public CollectionSettingGroup(CollectionSettingName settingName, Serializable settingValue,
            Collection<? extends ServerResource> serverAgents) {
        super(settingName, settingValue);
        agents.addAll(serverAgents);
    }
    
    int getVotes() {
        return agents.size();
    }
    
    /**
     * Returns a plain candidate, which is the key the election map uses; the group itself could
     * never equal such a key because equality checks the exact class.
     */
    public CollectionSettingCandidate getCandidate() {
        return new CollectionSettingCandidate(this.name, this.value);
    }

    public List<ServerResource> getAgents() {
        return new LinkedList<ServerResource>(getInternalAgents());
    }

    Set<ServerResource> getInternalAgents() {
        return agents;
    }
    
    /**
     * Example: a group with agents {A} merged with one holding {B} for the same name and value
     * yields a new group with {A, B} and two votes; a mismatched name or value throws.
     */
    public CollectionSettingGroup merge(CollectionSettingGroup newVotes) {
        if (ObjectUtil.typedEquals(this.getName(), newVotes.getName()) && 
            ObjectUtil.typedEquals(this.getValue(), newVotes.getValue())) {
            Set<ServerResource> newAgents = new HashSet<ServerResource>();
            newAgents.addAll(newVotes.getInternalAgents());
            newAgents.addAll(getInternalAgents());
            return new CollectionSettingGroup(newVotes.getName(), newVotes.getValue(), newAgents);
        }
        
        throw new IllegalStateException("Setting name and value do not match");
    }
    
    @Override
    public int compareTo(CollectionSettingGroup o) {
        if (this == o) {
            return 0;
        }
        
        // Subtracting in this order puts the group with more votes first: a 3-vote group compared
        // with a 1-vote group gives 1 - 3 = -2, so the 3-vote group sorts ahead.
        return o.getVotes() - this.getVotes();
    }

    @Override
    protected boolean isEquivalent(CollectionSettingCandidate o) {
        if (!(super.isEquivalent(o))) {
            return false;
        }
        
        CollectionSettingGroup other = (CollectionSettingGroup) o;
        
        return ListUtil.compareCollections(getInternalAgents(), other.getInternalAgents());
    }
    
    @Override
    public int hashCode() {
        return super.hashCode() + ListUtil.size(getInternalAgents());
    }
    
}
