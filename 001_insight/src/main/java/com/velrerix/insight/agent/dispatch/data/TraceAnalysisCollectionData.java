/*
 * Wraps one Trace with its optional analysis results (external resources, errors, tags, metrics,
 * endpoint) as collection data labelled with a server name and label. Each result field doubles as
 * a marker: null means that analysis still has to run, and the matching isXxxAnalysisRequired
 * method reports exactly that, while the package-private setters let code in this package fill
 * results in afterwards. The app name, id and date getters delegate to the wrapped trace and yield
 * null when it is absent. Equivalence compares every field, while the hash folds in only the
 * collection sizes.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysisCarrier;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPoints;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPointsCarrier;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptorsCarrier;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceErrorsCarrier;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagsCarrier;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A final {@link Trace} sent as a self-contained collection data, together
 * with its (possibly already computed) analysis results
 */
public class TraceAnalysisCollectionData extends AbstractCollectionData
		implements TraceInterface, EndPointAnalysisCarrier, TraceErrorsCarrier, TraceTagsCarrier,
				   ExternalResourceDescriptorsCarrier, CollectedResourceMetricPointsCarrier {
	private static final long serialVersionUID = 7532994365758864856L;
	private Trace trace;
	/**
	 * Always built by resolveExternalResourceDescriptors, so it is null (analysis pending), an
	 * immutable empty list, or a fresh ArrayList copy of the caller's collection.
	 */
	private List<ExternalResourceDescriptor>	externalResources;
	private List<TraceError>	errors;
	private Set<TraceTag>		tags;
	private List<CollectedResourceMetricPoints> metrics;
	private EndPointAnalysis	endPoint;

	/**
	 * Leaves every field null, so every analysis reports as required until the setters supply
	 * results.
	 */
	TraceAnalysisCollectionData () {
		super();
	}

	public TraceAnalysisCollectionData (ServerName name, String label, Trace traceValue, Set<TraceTag> traceTags,
			Collection<ExternalResourceDescriptor> externals, EndPointAnalysis endPointAnalysis,
			List<CollectedResourceMetricPoints> metricsList, List<TraceError> errorsList) {
		super(name, label);
		trace = traceValue;
		// Tags, errors and metrics are stored by reference, unlike external resources, so the
		// caller's collections stay shared with this object.
		tags = traceTags;
		externalResources = resolveExternalResourceDescriptors(externals);
		endPoint = endPointAnalysis;
		errors = errorsList;
		metrics = metricsList;
	}

	@Override
	public ApplicationName getAppName() {
		final Trace	t=getTrace();
		return (t == null) ? null : t.getAppName();
	}

	@Override
	public TraceId getId() {
		final Trace	t=getTrace();
		return (t == null) ? null : t.getId();
	}
	
	@Override
	public Date getDate () {
		final Trace	t=getTrace();
		return (t == null) ? null : t.getDate();
	}

	@Override
	public Trace asTrace() {
		return getTrace();
	}

	public Trace getTrace() {
		return trace;
	}

	@Override
	public TraceSource getTraceSource() {
		// Requires a non-null trace; unlike the identity getters above, no null guard is applied
		// here or in isTraceSourceAnalysisRequired.
		return trace.getTraceSource();
	}

	@Override
	public boolean isTraceSourceAnalysisRequired() {
        return trace.isTraceSourceAnalysisRequired();
	}

	@Override
	public boolean isTraceErrorAnalysisRequired() {
		// Only null marks the analysis as pending; an empty list counts as a completed analysis
		// that found nothing, and the same rule holds for tags, external resources, endpoint and
		// metrics below.
		return getErrors() == null;
	}

	@Override
	public List<TraceError> getErrors() {
		return errors;
	}

	@Override
	public boolean isTraceTagsAnalysisRequired() {
		return getTags() == null;
	}

	@Override
	public Set<TraceTag> getTags() {
		return tags;
	}

	@Override
	public boolean isExternalResourcesAnalysisRequired() {
		return getExternalResources() == null;
	}
	
	@Override
	public List<ExternalResourceDescriptor> getExternalResources() {
		return externalResources;
	}

	public boolean isEndPointAnalysisRequired() {
		return getEndpoint() == null;
	}
	
	@Override
	public EndPointAnalysis getEndpoint() {
		return endPoint;
	}

	@Override
	public boolean isMetricsAnalysisRequired() {
		return getMetrics() == null;
	}

	@Override
	public List<CollectedResourceMetricPoints> getMetrics() {
		return metrics;
	}
	
	void setEndPoint(EndPointAnalysis endPointAnalysis) {
		endPoint = endPointAnalysis;
	}
	
	void setExternalResources(Collection<ExternalResourceDescriptor> externals) {
		externalResources = resolveExternalResourceDescriptors(externals);
	}

	void setTrace(Trace traceValue) {
		trace = traceValue;
	}
	
	void setErrors(List<TraceError> errorsList) {
		errors = errorsList;
	}

	void setTags(Set<TraceTag> traceTags) {
		tags = traceTags;
	}
	
	void setMetrics(List<CollectedResourceMetricPoints> metricsList) {
		metrics = metricsList;
	}
	
	@Override
	protected boolean isEquivalent(AbstractCollectionData data) {
		if (!(data instanceof TraceAnalysisCollectionData)) {
			return false;
		}

		final TraceAnalysisCollectionData	other=(TraceAnalysisCollectionData) data;
		// Checks the superclass state first, then the trace and endpoint by typed equality, then
		// the four collections through compareCollections.
		return super.isEquivalent(other)
			&& ObjectUtil.typedEquals(getTrace(), other.getTrace())
			&& ObjectUtil.typedEquals(getEndpoint(), other.getEndpoint())
			&& ListUtil.compareCollections(getExternalResources(), other.getExternalResources())
			&& ListUtil.compareCollections(getTags(), other.getTags())
			&& ListUtil.compareCollections(getErrors(), other.getErrors())
			&& ListUtil.compareCollections(getMetrics(), other.getMetrics())
			;
	}

	@Override
	public int hashCode() {
		// Collections add only their sizes: two external resources, one error and no tags or
		// metrics add 3, so objects whose collections differ in content but not in size share the
		// same hash.
		return super.hashCode()
			 + ObjectUtil.hashCode(getTrace())
			 + ObjectUtil.hashCode(getEndpoint())
			 + ListUtil.size(getExternalResources())
			 + ListUtil.size(getErrors())
			 + ListUtil.size(getTags())
			 + ListUtil.size(getMetrics())
			 ;
	}

	@Override
	public String toString() {
		// Only the trace and endpoint are printed; the collections are left out.
		return super.toString()
			 + ";trace=" + getTrace()
			 + ";endPoint=" + getEndpoint()
			 ;
	}

	/**
	 * Example: null returns null, an empty set returns the shared immutable empty list, and a set
	 * of three descriptors returns a new ArrayList of those three.
	 */
	private static List<ExternalResourceDescriptor> resolveExternalResourceDescriptors(Collection<ExternalResourceDescriptor> externals) {
		if (externals == null) {
			return null;
		} 
		
		if (externals.size() <= 0) {
			return Collections.emptyList();
		} else {
			return new ArrayList<ExternalResourceDescriptor>(externals);
		}
	}
}
