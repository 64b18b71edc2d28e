/*
 * Keeps one stored trace-tag rule list and its rules in JPA. getRuleList loads that list by named
 * query, or stores a default list holding a single rule when none exists. The list is returned
 * detached, so callers can edit it and pass it to syncRules, which swaps in fresh rule copies and
 * merges it back. getStats counts the stored rules.
 */
package com.velrerix.insight.repo.trace.tag.persist;

import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

@Transactional
@InsightRepository
public class JpaTraceTagRuleDAO implements TraceTagRuleDAO {
    @PersistenceContext
    private EntityManager   entityManager;

    public JpaTraceTagRuleDAO () {
        super();
    }

    /*
     * @see com.velrerix.insight.repo.trace.tag.TraceTagRuleDAO#getRuleList()
     */
    @Override
    public PersistedTraceTagRuleList getRuleList () {
        PersistedTraceTagRuleList   res;
        try {
            // getSingleResult throws NoResultException when nothing is stored, which is handled
            // below; more than one stored list is not caught here.
            res = entityManager.createNamedQuery("findTraceTagRuleList", PersistedTraceTagRuleList.class).getSingleResult();
        } catch (NoResultException e) {
            // no list stored yet - create and store the default one
            res = createDefaultRuleList();
            entityManager.persist(res);
            // Flushing writes the insert now, before the new list is detached below.
            entityManager.flush();
        }

        // Once detached, edits to the returned list are not written back until it is passed to
        // syncRules.
        entityManager.detach(res);
        return res;
    }

    /*
     * @see com.velrerix.insight.repo.trace.tag.TraceTagRuleDAO#syncRules(com.velrerix.insight.repo.trace.tag.persist.PersistedTraceTagRuleList, java.util.Collection)
     */
    @Override
    public PersistedTraceTagRuleList syncRules (PersistedTraceTagRuleList ruleList, Collection<PersistedTraceTagRule> rules) {
        List<PersistedTraceTagRule> newRules = new ArrayList<PersistedTraceTagRule>(rules.size());
        for (PersistedTraceTagRule r : rules) {
            // Each rule is rebuilt with no id and bound to ruleList, whatever list the incoming
            // rule points at; only precedence, pattern and threshold carry over.
            newRules.add(new PersistedTraceTagRule(ruleList, r.getPrecedence(), r.getPattern(), r.getThreshold()));
        }

        ruleList.setRules(newRules);

        // merge returns the managed instance; the argument itself stays detached.
        return entityManager.merge(ruleList);
    }

    private PersistedTraceTagRuleList createDefaultRuleList () {
        PersistedTraceTagRuleList   res = new PersistedTraceTagRuleList();
        List<PersistedTraceTagRule> rules = new ArrayList<PersistedTraceTagRule>();
        rules.add(new PersistedTraceTagRule(res, 0, ".*", 200));

        res.setRules(rules);
        return res;
    }

    /*
     * @see com.velrerix.insight.repo.trace.tag.TraceTagRuleDAO#getStats()
     */
    @Override
    public List<ApplicationStat> getStats () {
        // Casting to Number accepts whatever numeric type the provider returns for count.
        Number numRules = (Number) entityManager.createNamedQuery(PersistedTraceTagRule.QUERY_RULE_COUNT).getSingleResult();
        return Arrays.asList(new ApplicationStat("TraceTagRule", numRules.longValue()));
    }
}
