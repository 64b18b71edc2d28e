/*
 * Collects per-agent votes for collection setting name/value pairs, then splits them into settings
 * reported by every known agent (global) and the rest (local). Each vote is keyed by a plain
 * candidate and merged into any group already held for that pair, and every voting agent is
 * recorded as unique. Settings can also be forced global before tallying. Results come from tally,
 * which the getters run lazily if no results exist yet.
 */
package com.velrerix.insight.plugin;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.ArrayUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CollectionSettingsElection implements CollectionSettingGroups{
    
    /**
     * Keyed by plain candidates, so two votes for the same name and value land in one group no
     * matter which agents cast them.
     */
    private Map<CollectionSettingCandidate,CollectionSettingGroup> elect = new HashMap<CollectionSettingCandidate,CollectionSettingGroup>();
    private HashSet<ServerResource> uniqueAgents = new HashSet<ServerResource>();
    private List<CollectionSettingGroup> globalSettings;
    private List<CollectionSettingGroup> localSettings;
    private List<CollectionSettingCandidate> forcedGlobal = new LinkedList<CollectionSettingCandidate>();
    
    public void vote(ServerResource agent, CollectionSettingName name, Serializable value) {
        vote(agent, new CollectionSettingGroup(name, value, agent));
    }
    
    private void vote(ServerResource agent, CollectionSettingGroup vote) {
        CollectionSettingCandidate candidate = vote.getCandidate();
        
        CollectionSettingGroup current = elect.get(candidate);
        
        CollectionSettingGroup result;
        if (current != null) {
            result = current.merge(vote);
        } else {
            result = vote;
        }
        uniqueAgents.add(agent);
        elect.put(candidate, result);
    }

    private static final ServerResource[] EMPTY_SERVERS={};
    public void tally() {
        int votesRequiredForGlobal = uniqueAgents.size();
        // Forced settings get every known agent as voters and replace any group already voted for
        // that pair, so their count always equals the global threshold.
        ServerResource[] agents = (votesRequiredForGlobal <= 0) ? EMPTY_SERVERS : ArrayUtil.toArray(uniqueAgents, ServerResource.class);
        for (CollectionSettingCandidate forced : forcedGlobal) {
            elect.put(forced, new CollectionSettingGroup(forced.getName(), forced.getValue(), agents));
        }
        
        List<CollectionSettingCandidate> all = new LinkedList<CollectionSettingCandidate>(elect.keySet());
        
        List<CollectionSettingGroup> global = new LinkedList<CollectionSettingGroup>();
        List<CollectionSettingGroup> local = new LinkedList<CollectionSettingGroup>();
        for (CollectionSettingCandidate candidate : all) {
            CollectionSettingGroup votes = elect.get(candidate);
            // Example: agents A and B both vote X=1 and only B votes Y=2, so X has two votes and
            // is global while Y has one and is local; with no agents the threshold is zero, and
            // only empty groups such as forced ones become global.
            if (votes.getVotes() == votesRequiredForGlobal) {
                global.add(votes);
            } else {
                local.add(votes);
            }
        }
        
        globalSettings = global;
        localSettings = local;
    }
    
    public void forceGlobalSettings(Map<CollectionSettingName,Serializable> settings) {
        for (CollectionSettingName name : settings.keySet()) {
            forceGlobalSetting(name, settings.get(name));
        }
    }
    
    public void forceGlobalSetting(CollectionSettingName name, Serializable value) {
        forcedGlobal.add(new CollectionSettingCandidate(name, value));
    }

    public List<CollectionSettingGroup> getGlobalResults() {
        // Tally runs only when no results exist yet, so votes cast later appear only after tally
        // is called again.
        if (globalSettings == null || localSettings == null) {
            tally();
        }
        return new LinkedList<CollectionSettingGroup>(globalSettings);
    }

    public List<CollectionSettingGroup> getLocalResults() {
        if (localSettings == null || globalSettings == null) {
            tally();
        }
        return new LinkedList<CollectionSettingGroup>(localSettings);
    }

    public void addUniqueAgent(ServerResource resource) {
        // Raises the global threshold without casting a vote, so an agent that reports nothing
        // keeps the other settings local.
        uniqueAgents.add(resource);
    }
}
