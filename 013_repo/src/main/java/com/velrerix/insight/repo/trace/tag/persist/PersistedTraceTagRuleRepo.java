/*
 * Translates between stored rules and the NapdexTraceTagRule objects used for tagging. Every read
 * rebuilds a fresh TraceTagRuleList from the DAO, including each findTags and
 * findResponseTimeThreshold lookup, and nothing is cached here. syncRuleList takes the list lock,
 * converts the caller's rules, has the DAO replace the stored set, and then passes the caller's
 * own list to the change callback if one is wired.
 */
package com.velrerix.insight.repo.trace.tag.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.persist.LockManager;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleDAO;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleRepo;
import com.velrerix.insight.repo.trace.tag.command.TraceTagRuleListChangedCallback;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagRule;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;
import com.velrerix.insight.trace.tag.TraceTagRuleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adapter for {@link TraceTagRuleDAO} that also notifies the optional
 * {@link TraceTagRuleListChangedCallback#onTraceTagRuleListChanged(TraceTagRuleList)}
 */
@InsightComponent
@Transactional(readOnly=true)
public class PersistedTraceTagRuleRepo implements TraceTagRuleRepo {
    /**
     * Lock list name used to serialize list updates
     */
    static final String LOCK_LIST_NAME=PersistedTraceTagRuleRepo.class.getName();

    // optional - may be absent if no one wants to be notified of changes
    @Autowired(required=false)
    TraceTagRuleListChangedCallback changedCallback;

    /**
     * The DAO and lock manager are constructor-injected and fixed, unlike the field-injected
     * callback, which may stay null.
     */
    private final TraceTagRuleDAO dao;
    private final LockManager lockMan;

    @Autowired
    public PersistedTraceTagRuleRepo (TraceTagRuleDAO traceTagRuleDao, LockManager lockManager) {
        dao = traceTagRuleDao;
        lockMan = lockManager;
    }

    @Override
    public TraceTagRuleList getRuleList () {
        TraceTagRuleList    ruleList=new TraceTagRuleList();
        for (PersistedTraceTagRule rule : dao.getRuleList().getRules()) {
            // Precedence, pattern and threshold are copied across; the stored id and owning list
            // are dropped.
            ruleList.addRule(new NapdexTraceTagRule(rule.getPrecedence(), rule.getPattern(), rule.getThreshold()));
        }

        return ruleList;
    }

    /*
     * @see com.velrerix.insight.repo.trace.tag.TraceTagRuleRepo#syncRuleList(com.velrerix.insight.trace.tag.TraceTagRuleList)
     */
    @Override
    @Transactional(readOnly=false)
    public void syncRuleList (TraceTagRuleList rules) {
        // make sure rule list merges are serialized
        lockMan.lockUntilTransactionHasCompleted(LOCK_LIST_NAME, LOCK_LIST_NAME);

        List<PersistedTraceTagRule> newRules = new ArrayList<PersistedTraceTagRule>();
        // Read after the lock is taken, so the list being merged is the one current under the
        // lock.
        PersistedTraceTagRuleList ruleList=dao.getRuleList();
        for (TraceTagRule rule : rules.getRules()) {
            // Every rule in the incoming list must be a NapdexTraceTagRule; any other TraceTagRule
            // type throws ClassCastException here, before the DAO is asked to sync.
            NapdexTraceTagRule napRule=(NapdexTraceTagRule) rule;
            newRules.add(new PersistedTraceTagRule(ruleList, napRule.getPrecedence(), napRule.getPattern(), napRule.getThreshold()));
        }

        dao.syncRules(ruleList, newRules);

        if (null != changedCallback) {
            // Reached only if syncRules returned normally, and it runs inside this method's
            // transaction, before that transaction commits.
            changedCallback.onTraceTagRuleListChanged(rules);
        }
    }

    @Override
    public Set<TraceTag> findTags(TraceTagRuleContext context) {
        // Rebuilds the list from storage on each call, so earlier syncs are picked up without any
        // refresh here.
        return getRuleList().findTags(context);
    }

    @Override
    public long findResponseTimeThreshold(Resource resource) {
        return getRuleList().findResponseTimeThreshold(resource);
    }
}
