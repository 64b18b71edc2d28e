/*
 * Stores one trace summary as a row of TRACE_SUMMARIES, keeping names, the trace id and the
 * nanosecond range as plain columns and rebuilding typed values in the getters. The constructors
 * chain: the endpoint-resource form feeds the nine-argument form, and the external-resource form
 * calls that one and then fills the externalResource columns, so rows built without an external
 * resource keep those columns null. The named queries depend on that null: the app, server,
 * app-server and range-length queries keep only rows with no external resource name, while the
 * endpoint query keeps only rows that have one. Equality and hashing use the trace id string
 * alone.
 */
package com.velrerix.insight.repo.trace.persist;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.tag.persist.PersistedTag;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * The range queries are half-open on rangeStart: for a window of start 1000 and end 2000, a row
 * with rangeStart 1000 is returned and one with rangeStart 2000 is not. BEFORE_RANGE_END filters
 * on rangeEnd instead, and the RANGE_LENGTH queries sort by the stored responseTime, longest
 * first.
 */
@Entity(name=PersistedTraceSummary.ENTITY_NAME)
@Table(name="TRACE_SUMMARIES")
@NamedQueries({@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARY_BY_TRACE_ID,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t where traceIdStr = :traceId"),
			   @NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_IN_RANGE,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t where rangeStart >= :start AND rangeStart < :end ORDER BY rangeStart"),
			   @NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_BEFORE_RANGE_END,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t where rangeEnd < :end ORDER BY rangeEnd"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_IN_RANGE_BY_APP,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME
					    + " t WHERE "
						+ "     t.rangeStart >= :start AND t.rangeStart < :end "
					    + "AND t.appName = :app "
					    + "AND t.externalResourceName is null "
					    + " ORDER BY t.rangeStart"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_IN_RANGE_BY_SERVER,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t WHERE "
						+ "     t.rangeStart >= :start AND t.rangeStart < :end "
						+ "AND t.serverName = :server "
						+ "AND t.externalResourceName is null "
						+ " ORDER BY t.rangeStart"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_IN_RANGE_BY_APPSERVER,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t WHERE "
						+ "     t.rangeStart >= :start AND t.rangeStart < :end "
						+ "AND t.appName = :app "
						+ "AND t.serverName = :server "
						+ "AND t.externalResourceName is null "
						+ " ORDER BY t.rangeStart"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_BY_TAG,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t JOIN t.tags g where g.name = :tagName"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_ALL_SUMMARIES,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME + " t"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_TRACE_SUMMARY_COUNT,
					query="SELECT count(t.id) FROM " + PersistedTraceSummary.ENTITY_NAME+ " t"),
				@NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_BY_RANGE_LENGTH,
					query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME 
						+ " t WHERE "
						+ "     t.rangeStart >= :start AND t.rangeStart < :end"
						+ " AND t.externalResourceName is null "
						+ " ORDER BY t.responseTime DESC"),
                @NamedQuery(name=PersistedTraceSummary.QUERY_SUMMARIES_BY_APP_AND_RANGE_LENGTH,
                    query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME
                        + " t WHERE "
                        + "     t.rangeStart >= :start AND t.rangeStart < :end"
                        + " AND t.appName = :app "
                        + " AND t.externalResourceName is null "
                        + " ORDER BY t.responseTime DESC"),
                @NamedQuery(name=PersistedTraceSummary.QUERY_EXT_TRACE_SUMMARIES_BY_ENDPOINT_AND_RANGE_LENGTH,
                    query="SELECT t FROM " + PersistedTraceSummary.ENTITY_NAME
                        + " t WHERE "
                        + "     t.rangeStart >= :start AND t.rangeStart < :end"
                        + " AND t.endpointName = :ep "
                        + " AND t.externalResourceName is not null "
                        + " ORDER BY t.responseTime DESC")
})
public class PersistedTraceSummary {
	// The annotations above take their query names and JPQL entity name from these constants, so
	// changing a value here changes the registered name of that query.
	public static final String  ENTITY_NAME = "TraceSummary",
								QUERY_SUMMARY_BY_TRACE_ID = "queryTraceSummaryByTraceId",
								QUERY_SUMMARIES_IN_RANGE = "queryTraceSummariesInRange",
								QUERY_SUMMARIES_IN_RANGE_BY_APP = "queryTraceSummariesInRangeByApp",
								QUERY_SUMMARIES_IN_RANGE_BY_SERVER = "queryTraceSummariesInRangeByServer",
								QUERY_SUMMARIES_IN_RANGE_BY_APPSERVER = "queryTraceSummariesInRangeByAppServer",
								QUERY_SUMMARIES_BY_TAG = "queryTraceSummariesByTag",
								QUERY_ALL_SUMMARIES = "queryAllTraceSummaries",
								QUERY_TRACE_SUMMARY_COUNT = "queryTraceSummaryCount",
								QUERY_SUMMARIES_BEFORE_RANGE_END = "queryTraceSummariesBeforeRangeEnd",
								QUERY_SUMMARIES_BY_RANGE_LENGTH = "queryTraceSummariesByRangeLength",
								QUERY_SUMMARIES_BY_APP_AND_RANGE_LENGTH = "queryTraceSummariesByAppAndRangeLength",
								QUERY_EXT_TRACE_SUMMARIES_BY_ENDPOINT_AND_RANGE_LENGTH = "queryTraceSummariesByEndPointAndRangeLength";
	
	// Generated by the provider and null until the entity is persisted; it plays no part in equals
	// or hashCode.
	@Id @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="id")
	private Long id;
	
	// Optimistic-locking counter that the provider maintains on each update.
	@Version
	@Column(name="version")
	private Integer version;
	
    // Columns marked updatable=false are written on insert only; assigning these fields after the
    // row exists is not written back by JPA.
    @Column(name="externalResourceHost", updatable=false)
    private String externalResourceHost;

    @Column(name="externalResourcePort", updatable=false)
    private Integer externalResourcePort;

    @Column(name="externalResourceVendor", updatable=false)
    private String externalResourceVendor;

    @Column(name="externalResourceSubtype", updatable=false)
    private String externalResourceSubtype;

	@Column(name="externalResourceName", updatable=false)
    private String externalResourceName;
    
    @Column(name="externalResourceIsIncoming", updatable=false)
    private Boolean externalResourceIsIncoming;

    @Column(name="externalResourceIsParent", updatable=false)
    private Boolean externalResourceIsParent;

    // Unlike the other external-resource columns, these four destination and parent columns can be
    // updated, matching the setters below.
    @Column(name="externalResourceDestApplicationName", nullable=true)
    private String externalResourceDestApplicationName;

    @Column(name="externalResourceDestServerName", nullable=true)
    private String externalResourceDestServerName;

    @Column(name="externalResourceDestEndPointName", nullable=true)
    private String externalResourceDestEndPointName;

    @Column(name="externalResourceParentResourceName", nullable=true)
    private String externalResourceParentResourceName;

	@Column(name="endpointName", updatable=false)
	private String endpointName;
	
	@Column(name="serverName", updatable=false)
	private String serverName;
	
	@Column(name="appName", updatable=false)
	private String appName;

    // Join table TRACE_SUMMARY_TAG links traceSummaryId to tagId. No cascade is declared, so each
    // tag must already be persisted before the summary is saved.
    @ManyToMany
    @JoinTable(name="TRACE_SUMMARY_TAG",
			   joinColumns={@JoinColumn(name="traceSummaryId")},
			   inverseJoinColumns={@JoinColumn(name="tagId")})
    private Set<PersistedTag> tags=new HashSet<PersistedTag>();

	// Basis of equals, hashCode and toString, and the value matched by the by-trace-id query.
	@Column(name="traceIdStr", nullable=false, updatable=false)
    private String traceIdStr;
	
	// The 255-character limit here is why the constructor cuts longer labels.
	@Column(name="label", nullable=false, updatable=false, length=255)
	private String label;
	
	@Column(name="rangeStart", nullable=false, updatable=false)
	private long rangeStart;
	
	@Column(name="rangeEnd", nullable=false, updatable=false)
	private long rangeEnd;

	// Copied from the range duration so that queries can order by it without computing end minus
	// start.
	@Column(name="responseTime", nullable=false, updatable=false)
	private long responseTime;
	
	@Column(name="errorCount", nullable=false, updatable=false)
	private int errorCount;
	
	@Column(name="errorText", nullable=true, updatable=false)
	private String errorText;
	
	// Fields are filled by the provider on load; tags starts as the empty set from its
	// initializer.
	protected PersistedTraceSummary() {
		// for JPA
	}
	
	// Splits the endpoint resource into server, application and endpoint name, so endPoint itself
	// must not be null.
	public PersistedTraceSummary(String trcLabel, ApplicationServerEndPointResource endPoint, TraceId traceId, 
			TimeRange range, int errCount, String errText, Set<PersistedTag> tagSet) {
		this(trcLabel, traceId, range, errCount, errText, tagSet, endPoint.getServer(), 
			endPoint.getApplicationName(), endPoint.getEndPointName());
	}
	
	// A null server, app or endPoint gives a null column; trcLabel, traceId, range and tagSet are
	// dereferenced and so must not be null.
	public PersistedTraceSummary(String trcLabel, TraceId traceId, TimeRange range, 
			int errCount, String errText, Set<PersistedTag> tagSet, 
			ServerName server, ApplicationName app, EndPointName endPoint) {
		// A 300-character label keeps only its first 255 characters, which fits the column length.
		label = trcLabel.length() > 255 ? trcLabel.substring(0, 255) : trcLabel;
		serverName = (null == server) ? null : server.getName();
		appName = (null == app) ? null : app.getName();
		endpointName = (null == endPoint) ? null : endPoint.getName();
		traceIdStr = traceId.toString();
		rangeStart = range.getStart();
		rangeEnd = range.getEnd();
		// responseTime is derived once here and never recomputed; getRange rebuilds the range from
		// start and end only.
		responseTime = range.getDuration();
		errorCount = errCount;
		errorText = errText;
		// Copies the elements, so later changes to the caller's set do not reach this entity.
		tags.addAll(tagSet);
  	}

	// Builds a summary for a call to an external resource; the non-null externalResourceName is
	// what the external-resource query selects on.
	public PersistedTraceSummary(String trcLabel, TraceId traceId, TimeRange range,
								 int errCount, String errText, Set<PersistedTag> tagSet,
								 ServerName server, ApplicationName app, EndPointName endPoint,
                                 ExternalResourceName externalResource, String externalResourceSubtype, String externalResourceHost, int port, String externalResourceVendor,
                                 boolean externalResourceIsIncoming, ResourceKey externalResourceDest, ResourceName externalResourceParent, boolean externalResourceIsParent
    ) {
		// Sets the common columns first, then the external-resource ones below.
		this(trcLabel, traceId, range, errCount, errText, tagSet, server, app, endPoint);
		this.externalResourceName = (null == externalResource) ? null : externalResource.getName();
        this.externalResourceSubtype = externalResourceSubtype;
        this.externalResourceHost = externalResourceHost;
        // The int and boolean arguments are boxed, so this constructor always stores a port and
        // both flags, zero and false included, while the shorter constructors leave these columns
        // null.
        this.externalResourcePort = port;
        this.externalResourceVendor = externalResourceVendor;
        this.externalResourceIsIncoming = externalResourceIsIncoming;
        this.externalResourceIsParent = externalResourceIsParent;
        // With no destination key the three destination columns stay null; otherwise all three
        // names are read from the key.
        if (null != externalResourceDest) {
            this.externalResourceDestApplicationName = externalResourceDest.getApplicationName().getName();
            this.externalResourceDestServerName = externalResourceDest.getServerName().getName();
            this.externalResourceDestEndPointName = externalResourceDest.getEndPointName().getName();
        }
        if (null != externalResourceParent) {
            this.externalResourceParentResourceName = externalResourceParent.getName();
        }
    }
	
	// A null column gives a null name; any other value, empty included, is passed to
	// EndPointName.valueOf.
	public EndPointName getEndPoint() {
		if (null == endpointName) {
			return null;
		} else {
			return EndPointName.valueOf(endpointName);
		}
	}

    // Same null handling as getEndPoint, applied to the external resource name.
    public ExternalResourceName getExternalResource() {
        if (null == externalResourceName) {
            return null;
        } else {
            return ExternalResourceName.valueOf(externalResourceName);
        }
    }

    public String getExternalResourceSubtype() {
        return externalResourceSubtype;
    }

    public String getExternalResourceHost() {
        return externalResourceHost;
    }

    public Integer getExternalResourcePort() {
        return externalResourcePort;
    }

    public String getExternalResourceVendor() {
        return externalResourceVendor;
    }

    // A null column, as left by the shorter constructors, reads as false instead of failing on
    // unboxing.
    public boolean isExternalResourceIncoming() {
        return externalResourceIsIncoming != null && externalResourceIsIncoming;
    }

    // Same null-as-false rule as isExternalResourceIncoming.
    public boolean isExternalResourceParent() {
        return externalResourceIsParent != null && externalResourceIsParent;
    }

    public String getExternalResourceDestApplicationName() {
        return externalResourceDestApplicationName;
    }

    // Setters exist only for the updatable destination and parent columns; the other columns
    // cannot be changed after insert.
    public void setExternalResourceDestApplicationName(String externalResourceDestApplicationname) {
        this.externalResourceDestApplicationName = externalResourceDestApplicationname;
    }

    public String getExternalResourceDestServerName() {
        return externalResourceDestServerName;
    }

    public void setExternalResourceDestServerName(String extresDestServerName) {
        this.externalResourceDestServerName = extresDestServerName;
    }

    public String getExternalResourceDestEndPointName() {
        return externalResourceDestEndPointName;
    }

    public void setExternalResourceDestEndPointName(String extresDestEndpointName) {
        this.externalResourceDestEndPointName = extresDestEndpointName;
    }

    public String getExternalResourceParentResourceName() {
        return externalResourceParentResourceName;
    }

    public void setExternalResourceParentResourceName(String extresParentResName) {
        this.externalResourceParentResourceName = extresParentResName;
    }

    // Uses StringUtil.isEmpty rather than a plain null check, so any name it accepts yields null
    // here.
    public ServerName getServer() {
		if (StringUtil.isEmpty(serverName)) {
			return null;
		} else {
			return ServerName.valueOf(serverName);
		}
	}
	
	// Same StringUtil.isEmpty check as getServer, applied to the application name.
	public ApplicationName getApplication() {
		if (StringUtil.isEmpty(appName)) {
			return null;
		} else {
			return ApplicationName.valueOf(appName);
		}
	}
	
	// Builds a new TraceId from the stored string on each call.
	public TraceId getTraceId() {
		return TraceId.valueOf(traceIdStr);
	}
	
	// Rebuilds the range from the two stored nanosecond values.
	public TimeRange getRange() {
		return TimeRange.nanoTimeRange(rangeStart, rangeEnd);
	}
	
	public long getResponseTime() {
		return responseTime;
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	
	public String getErrorText() {
		return errorText;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Replaces the tag set with the new one
	 * @param newTags The new tags - may not be {@code null} - and all the
	 * 	{@link PersistedTag}s in it should be already persisted
	 */
	void setTags (Set<PersistedTag> newTags) {
		// Clears and refills the existing set rather than replacing it, keeping the instance the
		// provider tracks for the join table. Passing the view returned by getTags would empty it
		// before the copy, leaving no tags.
		this.tags.clear();
		this.tags.addAll(newTags);
	}
	/**
	 * @return The {@link PersistedTag}s associated with this summary
	 */
	public Set<PersistedTag> getTags() {
		// Read-only view over the live set; replacing tags goes through setTags.
		return Collections.unmodifiableSet(tags);
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the trace id, matching equals, so id and version do not affect it.
		return ObjectUtil.hashCode(traceIdStr);
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		PersistedTraceSummary other=(PersistedTraceSummary) obj;
		// Two summaries with the same trace id are equal even when their other columns differ; the
		// class check above requires the exact same runtime class.
		return ObjectUtil.typedEquals(this.traceIdStr, other.traceIdStr);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only the trace id.
		return traceIdStr;
	}
}
