package com.velrerix.insight.trace.tag;

import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceKeyMatcher;
import com.velrerix.insight.resource.EndPointAwareResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ListUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TraceTagRuleList implements Serializable {
    /**
     * Kept sorted by descending precedence; findTags and partition rely on this order so that the
     * first matching rule wins.
     */
    private LinkedList<TraceTagRule> rules;
    private static final long serialVersionUID = -6737368047557726260L;

    /**
     * Creates a {@code TraceTagRuleList} with an empty list of rules
     */
    public TraceTagRuleList() {
        rules = new LinkedList<TraceTagRule>();
    }

    /**
     * Creates a copy of the original list
     * @param copy Original list
     */
    public TraceTagRuleList(TraceTagRuleList copy) {
        // Re-sorts because rules are mutable and their precedence may have changed since the
        // original list was last sorted.
        rules = new LinkedList<TraceTagRule>(copy.getRules());
        Collections.sort(rules, DescendingPrecedenceComparator.INSTANCE);
    }

    /**
     * Adds a {@link TraceTagRule} to the {@code TraceTagRuleList} instance.
     * 
     * @param rule Rule to add
     */
    public synchronized void addRule(TraceTagRule rule) {
        // At most one rule per precedence: adding a rule replaces any existing rule with the same
        // number.
        TraceTagRule exsistingRule = findRuleForPrecedence(rule.getPrecedence());
        if (exsistingRule != null) {
            // There is already a rule with this precedence! Delete old one
            removeRule(exsistingRule);
        }
        rules.add(rule);
        Collections.sort(rules, DescendingPrecedenceComparator.INSTANCE);
    }

    /**
     * Attempts to remove the given {@link TraceTagRule} from the {@code TraceTagRuleList} instance.
     * 
     * @param rule Rule to remove
     * @return {@code true} If the rule was removed from the {@code TraceTagRuleList}
     */
    public synchronized boolean removeRule(TraceTagRule rule) {
        return rules.remove(rule);
    }

    /**
     * Retrieves a modifiable list of {@link TraceTagRule} instances.
     * 
     * @return A modifiable list of {@link TraceTagRule} instances.
     */
    public synchronized List<TraceTagRule> getRules() {
        // Returns a copy of the list, but the rule objects in it are shared with this instance.
        return new LinkedList<TraceTagRule>(rules);
    }

    /**
     * Does not sort, so the given order is kept until the next addRule, demote or precedence swap.
     */
    void setRules(Collection<TraceTagRule> rulesList) {
        // assume no null collection since JDK runtime will throw a NPE
        rules = new LinkedList<TraceTagRule>(rulesList);
    }

    /**
     * Returns the first rule with exactly this precedence, or null if none has it.
     */
    public synchronized TraceTagRule findRuleForPrecedence(int precedence) {
        for (TraceTagRule rule : rules) {
            if (rule.getPrecedence() == precedence) {
                return rule;
            }
        }

        return null;
    }

    public synchronized boolean promote(TraceTagRule rule) {
        // Unlike demote, does not re-sort first, so it relies on the list already being in
        // precedence order.
        int index = rules.indexOf(rule);
        // Either rule doesn't exist or it is already at the highest precedence
        if ((index == -1) || (index == 0)) {
            return false;
        }

        // Exchanges precedence numbers with the neighbour above; the re-sort in swapPrecedence
        // then moves the rule up.
        swapPrecedence(rule, rules.get(index - 1));
        return true;
    }

    public synchronized boolean demote(TraceTagRule rule) {
        // ensure we are completely up to date with the precedence
        Collections.sort(rules, DescendingPrecedenceComparator.INSTANCE);

        int index = rules.indexOf(rule);
        // Either rule doesn't exist or it is already at the lowest precedence
        if ((index == -1) || (index >= (rules.size() - 1))) {
            return false;
        }

        TraceTagRule swap = rules.get(index + 1);
        // Cannot swap the catch all rule
        if (swap.getPrecedence() == 0) {
            return false;
        }
        swapPrecedence(rule, swap);
        return true;
    }

    // Swap precedence numbers and resort list so rules maintain precedence order
    private void swapPrecedence(TraceTagRule rule1, TraceTagRule rule2) {
        // For example, precedences 5 and 3 become 3 and 5, and the sort then reverses their
        // positions.
        int tempPrecendence = rule1.getPrecedence();
        rule1.setPrecedence(rule2.getPrecedence());
        rule2.setPrecedence(tempPrecendence);
        Collections.sort(rules, DescendingPrecedenceComparator.INSTANCE);
    }

    /**
     * Uses the {@link List} of ordered {@link TraceTagRule}s to locate
     * the {@link TraceTag} tags to be added to the trace. Only the first
     * {@link EndPointAwareTraceTagRule} matching the end point contributes
     * tags, while all other rules always contribute theirs.
     * 
     * @param context The {@link TraceTagRuleContext} instance to match
     * @return The {@link TraceTag} tags to be applied
     */
    public synchronized Set<TraceTag> findTags(TraceTagRuleContext context) {
        Resource endPointResource = context.getEndPointResource();
        ResourceKey endPointKey = endPointResource.getKey();
        // A set, so the same tag coming from several rules appears once.
        Set<TraceTag> res = new HashSet<TraceTag>();
        for (TraceTagRule rule : rules) {
            if (rule instanceof EndPointAwareTraceTagRule) {
                // The key is null either because the resource had none or because a rule already
                // matched. In both cases end-point-aware rules are skipped while the other rules
                // still contribute.
                if (endPointKey != null) {
                    ResourceKeyMatcher endPointQuery = ((EndPointAwareTraceTagRule) rule).getRequiredEndPoint();
                    // Only the first matching end point rule applies
                    if (endPointQuery.matches(endPointKey)) {
                        res.addAll(rule.findTags(context));
                        endPointKey = null; // No further end point rules are applied
                    }
                }
            } else {
                res.addAll(rule.findTags(context));
            }
        }

        return res;
    }

    /**
     * @param resource The {@link Resource} to be checked
     * @return The configured threshold in milliseconds
     * @throws IllegalArgumentException if does not pass an {@link EndPointAwareResource}
     */
    public synchronized long findResponseTimeThreshold(Resource resource) {
        if (!(resource instanceof EndPointAwareResource)) {
            throw new IllegalArgumentException("Only EndPoint resources have a defined threshold");
        }
        EndPointAwareResource endpoint = (EndPointAwareResource) resource;
        // findResponseTimeRule never returns null; it throws IllegalStateException instead.
        NapdexTraceTagRule napdexRule = findResponseTimeRule(endpoint.getEndPointName());
        return napdexRule.getThreshold();
    }

    /**
     * @param endpoint The {@link EndPointName} for which to find an associated rule 
     * @return The rule associated with the {@link EndPointName} - never {@code null}
     * @throws IllegalStateException if no rule can be associated with the {@link EndPointName}
     */
    public synchronized NapdexTraceTagRule findResponseTimeRule(EndPointName endpoint) {
        // Walks in precedence order, so the highest-precedence NapdexTraceTagRule whose matcher
        // accepts the key built from the end point name wins.
        for (TraceTagRule rule : rules) {
            if (rule instanceof NapdexTraceTagRule) {
                NapdexTraceTagRule napdexRule = (NapdexTraceTagRule) rule;
                ResourceKeyMatcher endPointQuery = napdexRule.getRequiredEndPoint();
                if (endPointQuery.matches(endpoint.makeKey())) {
                    return napdexRule;
                }
            }
        }
 
        // A default rule is expected to match every end point key
        throw new IllegalStateException("Default threshold rule should have been matched");
    }

    /**
     * Partitions a list of {@link Resource}s by the first matching
     * {@link TraceTagRule} encountered. Note: does not consider resources
     * for rules that are not {@link EndPointAwareTraceTagRule}s
     * @param resources Candidate resources
     * @return A {@link TraceTagRulePartitions} instance for the resources
     */
    public synchronized TraceTagRulePartitions partition(Collection<Resource> resources) {
        // Works on a set copy, so the caller's collection is never changed and duplicate resources
        // collapse into one.
        Set<Resource> leftToPartition = new HashSet<Resource>(resources);
        TraceTagRulePartitions res = new TraceTagRulePartitions();
        // Each resource goes to the first end-point-aware rule, by precedence, that matches it.
        // Removing it keeps lower rules from claiming it too.
        for (TraceTagRule rule : getRules()) {
            if (rule instanceof EndPointAwareTraceTagRule) {
                ResourceKeyMatcher matcher = ((EndPointAwareTraceTagRule) rule).getRequiredEndPoint();
                
                // Ensure that each rule gets a partition instantiated even if there are no
                // resources that match it
                res.createPartition(rule);
                for (Iterator<Resource> i = leftToPartition.iterator(); i.hasNext();) {
                    Resource resource = i.next();

                    if (matcher.matches(resource.getKey())) {
                        res.addResource(rule, resource);
                        i.remove();
                    }
                }
            }
        }

        // Whatever is left over didn't match
        res.addUnmatchedResources(leftToPartition);
        return res;
    }

    /*
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        TraceTagRuleList other = (TraceTagRuleList) obj;
        // Compares rule lists. hashCode uses only the rule count, so lists of equal size share a
        // hash.
        return ListUtil.compareCollections(rules, other.rules);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return ListUtil.size(rules);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TraceTagRuleList{" + "rules=" + rules + '}';
    }
}
