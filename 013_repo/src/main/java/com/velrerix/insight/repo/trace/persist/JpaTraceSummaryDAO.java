/*
 * Keeps trace summaries as JPA entities and answers summary queries, mostly through named queries
 * bound to time ranges and application, server or endpoint names. Resource-scoped searches use
 * Hibernate Criteria instead. The trace bodies live in the separate TraceDAO, so every delete path
 * here removes the body there as well as the summary row. Methods run in a transaction from the
 * class-level annotation, and the bulk deletes flush the persistence context so their effects
 * reach the database before they return.
 */
package com.velrerix.insight.repo.trace.persist;

import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.repo.tag.persist.PersistedTag;
import com.velrerix.insight.repo.trace.TraceDAO;
import com.velrerix.insight.repo.trace.TraceSummaryDAO;
import com.velrerix.insight.resource.ApplicationAwareResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.EndPointAwareResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ServerAwareResource;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.DurationRange;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@InsightRepository
public class JpaTraceSummaryDAO implements TraceSummaryDAO {
    /**
     * Container-injected; its Hibernate Session delegate is used where Criteria or native SQL are
     * needed.
     */
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Store of the trace bodies that match these summaries; used only on the delete paths.
     */
    private TraceDAO traceDao;

    @Autowired
    public JpaTraceSummaryDAO(TraceDAO dao) {
        traceDao = dao;
    }

    public Collection<PersistedTraceSummary> findAll() {
        
    	TypedQuery<PersistedTraceSummary> queryTraceSummaries = entityManager.createNamedQuery("queryAllTraceSummaries", PersistedTraceSummary.class);
    	
    	Collection<PersistedTraceSummary> traceSummariesList = queryTraceSummaries.getResultList();
    	
    	return traceSummariesList;
    }

    public PersistedTraceSummary getTraceSummary(TraceId id) {
		TypedQuery<PersistedTraceSummary> query = entityManager.createNamedQuery("queryTraceSummaryByTraceId", PersistedTraceSummary.class);
    	// The id is bound in its string form.
    	query.setParameter("traceId", id.toString());
    	// Throws NoResultException when no row matches and NonUniqueResultException when several
    	// do; findTraceSummary turns only the first of these, and EntityNotFoundException, into
    	// null.
    	PersistedTraceSummary persistedTraceSummary =  query.getSingleResult();
    	
		return persistedTraceSummary;
    }

    public PersistedTraceSummary findTraceSummary(TraceId id) {
        try {
            return getTraceSummary(id);
        } catch(NoResultException e) {
            return null;
        } catch(EntityNotFoundException e) {
            return null;
        }
    }

    public void storeTraceSummary(PersistedTraceSummary summary) {
        entityManager.persist(summary);
    }

    public void removeStoredData() {
        removeStoredDataAll();
    }

    public void removeStoredDataAll() {
        // The GemFire trace region is cleared before the tables, so a failure in the delete
        // still leaves the trace bodies gone.
        traceDao.removeStoredData();
        // Pending entity changes are written out before the native delete, which the persistence
        // context does not see; otherwise unflushed inserts could reach the tables after they were
        // emptied.
        entityManager.flush();
        // Both tables are emptied in one native statement, which relies on the database
        // accepting two statements separated by a semicolon. Rows are deleted, tag links first: H2
        // refuses to truncate a table that a foreign key references.
        entityManager.createNativeQuery("DELETE FROM TRACE_SUMMARY_TAG; DELETE FROM TRACE_SUMMARIES").executeUpdate();
        entityManager.flush();
    }

    @Transactional(readOnly = false)
    public int removeTraceSummaries(Time endTime, int maxSummaries) {
        // Selects at most maxSummaries summaries before endTime, in the order the named query
        // defines.
        List<PersistedTraceSummary> summaries = findSummaries(endTime, maxSummaries);
        for (PersistedTraceSummary summary : summaries) {
            // Each body in the trace store is deleted before its summary is marked for removal;
            // the summary deletes are sent to the database at the flush below.
            traceDao.deleteTrace(summary.getTraceId());
            entityManager.remove(summary);
        }
        entityManager.flush();
        // The count is the number found, so asking for 50 when 12 rows match removes and returns
        // 12.
        return summaries.size();
    }

    @Transactional(readOnly = false)
    public int removeTraceSummaries(Set<TraceId> ids) {
        // Ids with no summary are skipped and not counted, so the result can be smaller than
        // ids.size(); an empty set only flushes and returns 0.
        int removed = 0;
        for (TraceId id : ids) {
            PersistedTraceSummary summary = findTraceSummary(id);
            if (summary == null) {
                continue;
            }
            removed++;
            // Trace bodies are deleted only for ids that still have a summary.
            traceDao.deleteTrace(id);
            entityManager.remove(summary);
        }
        entityManager.flush();
        return removed;
    }

    public List<PersistedTraceSummary> findSummaries(TimeRange range) {
        return entityManager.createNamedQuery("queryTraceSummariesInRange", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            getResultList();
    }

    @Transactional(readOnly = true)
    public List<PersistedTraceSummary> findSummaries(Time endTime, int maxResults) {
        // The end bound is passed as raw nanoseconds, and setMaxResults caps how many rows come
        // back.
        return entityManager.createNamedQuery("queryTraceSummariesBeforeRangeEnd", PersistedTraceSummary.class).
            setParameter("end", endTime.getNanos()).
            setMaxResults(maxResults).
            getResultList();
    }

    public List<PersistedTraceSummary> findSummariesByApp(TimeRange range, ApplicationName app) {
        return entityManager.createNamedQuery("queryTraceSummariesInRangeByApp", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setParameter("app", app.getName()).
            getResultList();
    }

    public List<PersistedTraceSummary> findSummariesByServer(TimeRange range, ServerName server) {
        return entityManager.createNamedQuery("queryTraceSummariesInRangeByServer", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setParameter("server", server.getName()).
            getResultList();
    }

    public List<PersistedTraceSummary> findSummariesByAppServer(TimeRange range, ApplicationName app,
            ServerName svr) {
        return entityManager.createNamedQuery("queryTraceSummariesInRangeByAppServer", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setParameter("app", app.getName()).
            setParameter("server", svr.getName()).
            getResultList();
    }

    public List<PersistedTraceSummary> findSummariesSortedByRangeLength(TimeRange range, int maxResults) {
        // The row order and bound semantics come from the named query; maxResults limits the list
        // length.
        return entityManager.createNamedQuery("queryTraceSummariesByRangeLength", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setMaxResults(maxResults).
            getResultList();
    }

    public List<PersistedTraceSummary> findSummariesSortedByRangeLength(ApplicationName app, TimeRange range,
            int maxResults) {
        return entityManager.createNamedQuery("queryTraceSummariesByAppAndRangeLength", PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setParameter("app", app.getName()).
            setMaxResults(maxResults).
            getResultList();
    }

    public List<PersistedTraceSummary> findExternalResourceSummariesSortedByRangeLength(EndPointName ep,
            TimeRange range) {
        return entityManager.createNamedQuery("queryTraceSummariesByEndPointAndRangeLength",
                        PersistedTraceSummary.class).
            setParameter("start", range.getStart()).
            setParameter("end", range.getEnd()).
            setParameter("ep", ep.getName()).
            getResultList();
    }

    public void setTags(PersistedTraceSummary summary, Set<PersistedTag> tags) {
        // Replaces the whole tag set, unlike addTags, which merges.
        summary.setTags(tags);
    }

    public void addTags(PersistedTraceSummary summary, Set<PersistedTag> tag) {
        // Copies the current tags into a new set and adds the given ones, so tags already present
        // collapse to one entry by PersistedTag equality; the summary then gets the new set rather
        // than a mutated old one.
        Set<PersistedTag> newTags = new HashSet<PersistedTag>(summary.getTags());
        newTags.addAll(tag);
        summary.setTags(newTags);
    }

    public Collection<PersistedTraceSummary> findByTag(Tag tag) {
        return entityManager.createNamedQuery("queryTraceSummariesByTag", PersistedTraceSummary.class)
                    .setParameter("tagName", tag.getName()).getResultList();
    }

    public Collection<PersistedTraceSummary> findByTagAndSubtree(Tag tag, Resource root, TimeRange range,
            int maxResults) {
        Criteria c = createCriteriaMatching(root, range, maxResults);
        // Joins the tags collection under alias t and keeps summaries that carry a tag of that
        // name, on top of the resource, time-range and limit rules.
        return c.createAlias("tags", "t").add(Restrictions.eq("t.name", tag.getName())).list();
    }

    public Collection<PersistedTraceSummary> findByDuration(Resource resource, TimeRange range,
            DurationRange duration, int maxResults) {
        Criteria c = createCriteriaMatching(resource, range, maxResults);
        // Response time must fall in [min, max), so a summary at exactly the max is excluded.
        return c.add(Restrictions.ge("responseTime", duration.getMinDurationNanos())).
            add(Restrictions.lt("responseTime", duration.getMaxDurationNanos())).
            list();
    }

    /**
     * Builds the shared Criteria with rangeStart in [start, end), then adds one equality for each
     * resource interface that r implements, so a resource implementing several gets all their
     * restrictions. Application-aware and endpoint-aware resources also exclude summaries that
     * have an external resource name, while a server-only resource keeps them. A maxResults of 0
     * or less means no limit, and rows are ordered by rangeStart ascending.
     */
    private Criteria createCriteriaMatching(Resource r, TimeRange range, int maxResults) {
        Session s = (Session) entityManager.getDelegate();
        Criteria crit = s.createCriteria(PersistedTraceSummary.class);
        crit.add(Restrictions.ge("rangeStart", range.getStart())).
            add(Restrictions.lt("rangeStart", range.getEnd()));
        if (r instanceof ServerAwareResource) {
            crit.add(Restrictions.eq("serverName", ((ServerAwareResource) r).getServer().getName()));
        }
        if (r instanceof ApplicationAwareResource) {
            crit.add(Restrictions.eq("appName", ((ApplicationAwareResource) r).getApplicationName().getName()));
            crit.add(Restrictions.isNull("externalResourceName"));
        }
        if (r instanceof EndPointAwareResource) {
            crit.add(Restrictions.eq("endpointName", ((EndPointAwareResource) r).getEndPointName().getName()));
            crit.add(Restrictions.isNull("externalResourceName"));
        }
        if (maxResults > 0) {
            crit.setMaxResults(maxResults);
        }
        crit.addOrder(Order.asc("rangeStart"));
        return crit;
    }

    public List<ApplicationStat> getStats() {
        Number numSum = (Number) entityManager.createNamedQuery("queryTraceSummaryCount").getSingleResult();
        // The count query's result is read as a generic Number and widened to long; the list
        // always has exactly one entry, labelled TraceSummary.
        return Arrays.asList(new ApplicationStat("TraceSummary", numSum.longValue()));
    }

    @SuppressWarnings("unchecked")
    public Collection<ResourceKey> findResourcesWithTraces() {
        Session s = (Session)entityManager.getDelegate();
        // Native SQL with DISTINCT over the external-resource, endpoint, server and application
        // columns; the array indexes 0 to 10 below follow this column order.
        Collection<Object[]> objs = s.createSQLQuery("SELECT distinct t.EXTERNAL_RESOURCE_NAME, t.EXTERNAL_RESOURCE_SUBTYPE, " +
                "t.EXTERNAL_RESOURCE_HOST, t.EXTERNAL_RESOURCE_PORT, " +
                "t.EXTERNAL_RESOURCE_VENDOR, t.EXTERNAL_RESOURCE_IS_INCOMING, " +
                "t.EXTERNAL_RESOURCE_PARENT_RESOURCE_NAME, " +
                "t.EXTERNAL_RESOURCE_IS_PARENT, t.ENDPOINT_NAME, " +
                "t.SERVER_NAME, t.APP_NAME FROM TRACE_SUMMARIES t").list();
        if (ListUtil.size(objs) <= 0) {
            // An empty result returns an immutable empty list rather than a new ArrayList.
            return Collections.emptyList();
        }
        Collection<ResourceKey> res = new ArrayList<ResourceKey>(objs.size());
        for (Object[] o : objs) {
            EndPointName epName = EndPointName.valueOf((String)o[8]);
            ServerName serverName = ServerName.valueOf((String)o[9]);
            ApplicationName appName = ApplicationName.valueOf((String)o[10]);
            ResourceKey k;
            // Rows with no external resource name map to an application/server/endpoint key, and
            // all other rows map to an external-resource key.
            if (StringUtil.isEmpty((String)o[0])) {
                k = ApplicationServerEndPointResource.makeKey(appName, serverName, epName);
            } else {
                ExternalResourceName extName = ExternalResourceName.valueOf((String)o[0]);
                String subtype = (String)o[1];
                String host = (String)o[2];
                // String.valueOf turns whatever type the driver returns for the port column into
                // its string form.
                String port = String.valueOf(o[3]);
                String vendor = (String)o[4];
                Boolean incoming = (Boolean)o[5];
                String parentNameString = (String)o[6];
                Boolean isParent = (Boolean) o[7];
                // An empty parent name means no parent and is passed as null.
                ExternalResourceName parentName = StringUtil.isEmpty(parentNameString) 
                    ? null : ExternalResourceName.valueOf(parentNameString);

                k = EndpointApplicationServerExternalResource.makeKey(epName, appName, serverName, extName, subtype, vendor, host, port,
                                                                      incoming, null, parentName, isParent);
            }
            res.add(k);
        }
        return res;
    }
}
