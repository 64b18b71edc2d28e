/*
 * Stores metric values in the cube and reads them back, either as one rolled-up value or as a
 * series of segmented values. On write, updateCells first has the reducer spread the incoming
 * values onto the finest time granularity. It then maps each value to a time member and merges it
 * into the leaf cell under a lock, rebuilding the time roll-ups above that leaf. On read, the
 * value fetcher returns populated cells and the reducer combines their values through the metric's
 * calculator. Every public entry point ends by harvesting stats events, and purging is passed to
 * the data store.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.ENABLED;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.PROBE_INSIGHT_CCUBE_MANAGER_GET_SEGMENTED_VALUES;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.PROBE_INSIGHT_CCUBE_MANAGER_GET_SINGLE_DATA_VALUE;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.PROBE_INSIGHT_CCUBE_MANAGER_UPDATE_CELLS;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.PROBE_INSIGHT_DATA_STORE_GET;
import static com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes.PROBE_INSIGHT_DATA_STORE_PUT;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightOperation;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.chronur.ccube.CAddressKey;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCubeQueryContext;
import com.velrerix.insight.repo.chronur.lock.CAddressLockList;
import com.velrerix.insight.repo.metric.MetricDataStore;
import com.velrerix.insight.repo.metric.capture.ProbeEventType;
import com.velrerix.insight.repo.metric.capture.annotation.InsightAggregateProbeEvents;
import com.velrerix.insight.repo.metric.capture.annotation.InsightProbe;
import com.velrerix.insight.repo.metric.capture.annotation.Source;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;
import com.velrerix.insight.repo.metric.data.chronur.stats.CCubeStatsCollector;
import com.velrerix.insight.repo.purge.PurgeableMetricDataRepo;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class InsightCCubeManager implements PurgeableMetricDataRepo {
    /**
     * Context for examining only the direct children of a cell
     */
    public static final CCubeQueryContext	EXAMINE_CHILDREN_ONLY=new CCubeQueryContext(1, 1);

    private final Logger			log=LoggerFactory.getLogger(getClass());
    /**
     * This flag only gates the warning logged when a value is dropped for falling outside storage
     * bounds; the drop itself is counted either way.
     */
    private boolean				loggingEnabled=true;
    private InsightCCube			cube;
    private TimeDimension			timeDim;
    /**
     * Cached once from the cube's time dimension; every stored value must align on this
     * granularity.
     */
    private Granularity				finestGran;
    private InsightCCellRawAccess		rawCellAccess;
    private CAddressLockList			lockList;
    private MetricCalculatorCCellReducer	reducer;
    private TimeRangeValueFetcher		valueFetcher;
    private CCubeStatsCollector			statsCollector;
    private MetricDataStore 			dataStore;
    private NanoTimeService			timeSvc;
    /**
     * Counts values that updateCells skipped because no time member accepted their timestamp;
     * getDroppedUpdates reads it.
     */
    private AtomicLong droppedUpdates;

    /**
     * Leaves every collaborator null, including the dropped-update counter, so the instance cannot
     * store or read data until those fields are set.
     */
    protected InsightCCubeManager() { super(); }

    @Autowired
    public InsightCCubeManager(InsightCCellRawAccess rawCellAccess, CAddressLockList lockList, InsightCCube cube,
    						   MetricCalculatorCCellReducer reducer, TimeRangeValueFetcher valueFetcher,
    						   CCubeStatsCollector statsCollector, MetricDataStore metricStore, NanoTimeService timeService) {
        this.rawCellAccess = rawCellAccess;
        this.lockList = lockList;
        this.cube=cube;
        // The time dimension and its finest granularity are read from the cube here and not looked
        // up again, so the cube's time dimension must be set up before construction.
        this.timeDim=cube.getTimeDimension();
        this.finestGran=this.timeDim.getFinestGranularity();
        this.reducer=reducer;
        this.valueFetcher=valueFetcher;
        this.statsCollector=statsCollector;
        this.dataStore = metricStore;
        this.timeSvc = timeService;
        droppedUpdates = new AtomicLong();
    }

    void setLoggingEnabled(boolean enabled) {
        loggingEnabled=enabled;
    }
    
    /**
     * These package-private setters swap a collaborator after construction without touching the
     * derived time fields.
     */
    void setDataStore(MetricDataStore dataStore) {
    	this.dataStore = dataStore;
    }

    void setLockList(CAddressLockList lockList) { this.lockList=lockList; }

    void setStatsCollector(CCubeStatsCollector collector) { this.statsCollector=collector; }

    public InsightCCube getCube() { return cube; }

    void updateCell(InsightCAddressWithTime addr, MetricValue val) {
        // lock on the top-most roll-up so the leaf and all its time roll-ups are updated together
        List<InsightCAddressWithTime> timeRollUps=addr.getTimeRollUps();
        InsightCAddressWithTime topMostRollUp;
        if (timeRollUps.isEmpty()) {
            topMostRollUp=addr;
        } else {
            // The last element of the roll-up list is taken as the top-most roll-up, so all
            // writers under the same top-most ancestor share one lock key.
            topMostRollUp=timeRollUps.get(timeRollUps.size() - 1);
        }

        CAddressKey lockKey=topMostRollUp.getKey();
        lockList.lock(lockKey);
        try {
        	// The leaf is merged before any roll-up is rebuilt, because each roll-up is recomputed
        	// from its children and must see the new leaf value.
        	rawCellAccess.mergeLeafCell(addr, new InsightCCellValue(val));
        	
            // Ancestors are rebuilt in list order, so a roll-up later in the list is computed
            // after the earlier ones have already been refreshed.
            for(InsightCAddressWithTime ancestor : timeRollUps) {
                CCell rollUpCell=cube.getCell(ancestor, EXAMINE_CHILDREN_ONLY);
                rawCellAccess.setCell(ancestor, rollUpCell);
            }
        } finally {
            // Unlocking in finally keeps the key from staying locked when a merge or a cell read
            // throws.
            lockList.unlock(lockKey);
        }
    }
    
    @InsightOperation
    @InsightProbe(name = PROBE_INSIGHT_CCUBE_MANAGER_UPDATE_CELLS, enabled = ENABLED)
    @InsightAggregateProbeEvents(
    		name = AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR, 
    		clearOnStop = true,
    		sources = {
    	@Source(probe = PROBE_INSIGHT_DATA_STORE_GET, events = ProbeEventType.BEFORE_ENTERED),
    	@Source(probe = PROBE_INSIGHT_DATA_STORE_PUT, events = ProbeEventType.BEFORE_ENTERED),
    	@Source(probe = PROBE_INSIGHT_CCUBE_MANAGER_UPDATE_CELLS, events = ProbeEventType.BEFORE_ENTERED)
    }
    )
    public void updateCells(InsightCAddress addr, Collection<? extends MetricValue> vals) {
        // "compress" multiple metric values to the same cell into a single value if necessary
        vals=reducer.reduceValues(addr.getMetric(), this.finestGran, vals);
        for(MetricValue val : vals) {
        	// The check runs after the reduction, so it applies to the values the calculator
        	// produced, not to the caller's raw input. A misaligned value throws partway through
        	// the loop: values earlier in the list are already stored, and stats are not
        	// harvested.
        	if (!val.getTimeStamp().alignsOnGranularity(this.finestGran)) {
        		throw new IllegalArgumentException("Value [" + val + "] at time=" + val.getTimeStamp() +
        										   " does not align on granularity=" + this.finestGran);
        	}
            TimeMember time=timeDim.getMemberForInsertion(val.getTimeStamp());
            // A null member means the timestamp is outside the range the time dimension accepts
            // for insertion. That value is skipped and counted, and the loop goes on with the
            // rest.
            if (time == null) {
            	if (loggingEnabled)
            		log.warn("Dropping metric data at time" + "stamp=" + val.getTimeStamp().asDate() + " which is out" +
            			 "of storage bounds.  All systems pushing data to Insight should use NTP or another service to keep clocks " +
            			 "synchronized.  Current time =  " + this.timeSvc.nowNanoTime().asDate());
            	this.droppedUpdates.incrementAndGet();
            	continue;
            }
            
            InsightCAddressWithTime valAddr=addr.withTime(time);
            updateCell(valAddr, val);
        }
        // harvest the stats
        statsCollector.harvestEvents();
    }
    
    public long getDroppedUpdates() {
    	return this.droppedUpdates.get();
    }

    @InsightOperation
    @InsightProbe(name = PROBE_INSIGHT_CCUBE_MANAGER_GET_SINGLE_DATA_VALUE, enabled = ENABLED)
    @InsightAggregateProbeEvents(
        	name = AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR, 
        	clearOnStop = true,
    		sources = {
        	@Source(probe = PROBE_INSIGHT_DATA_STORE_GET, events = ProbeEventType.BEFORE_ENTERED),
        	@Source(probe = PROBE_INSIGHT_DATA_STORE_PUT, events = ProbeEventType.BEFORE_ENTERED),
        	@Source(probe = PROBE_INSIGHT_CCUBE_MANAGER_GET_SINGLE_DATA_VALUE, events = ProbeEventType.BEFORE_ENTERED)
    	}
        )
    @SuppressWarnings("unchecked")
    public <T extends MetricValue> T getSingleDataValue(InsightCAddress addr, TimeRange range) {
        // This asks for at least one cell, so the fetcher takes the single-roll-up path.
        List<T> vals=getCellValues(addr, range);
        if (!vals.isEmpty()) {
            // narrow the queried range to the range of the values we actually found
            T firstVal=vals.get(0);
            Time firstValTime=firstVal.getRange().getStartTime();
            T lastVal=vals.get(vals.size() - 1);
            Time lastValTime=lastVal.getRange().getEndTime();
            // The start comes from the first value and the end from the last, so this relies on
            // the values being in time order. For a query of 10:00–14:00 whose values cover
            // 11:00–12:00 and 12:00–13:00, the range becomes 11:00–13:00. When nothing was found,
            // the original range is kept.
            range=TimeRange.between(firstValTime, lastValTime);
        }

        // Called even when vals is empty; what comes back then is up to the metric's calculator.
        T reduced=reducer.reduceValues(addr.getMetric(), range, vals);
        statsCollector.harvestEvents();
        return reduced;
    }

    private <T extends MetricValue> List<T> getCellValues(InsightCAddress addr, TimeRange range) {
        List<CCell> cells=valueFetcher.getCellsContaining(addr, range, 1);
        return convertCellsToValues(cells);
    }

    @InsightOperation
    @InsightProbe(name = PROBE_INSIGHT_CCUBE_MANAGER_GET_SEGMENTED_VALUES, enabled = ENABLED)
    @InsightAggregateProbeEvents(
        	name = AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR, 
        	clearOnStop = true,
    		sources = {
        	@Source(probe = PROBE_INSIGHT_DATA_STORE_GET, events = ProbeEventType.BEFORE_ENTERED),
        	@Source(probe = PROBE_INSIGHT_DATA_STORE_PUT, events = ProbeEventType.BEFORE_ENTERED),
        	@Source(probe = PROBE_INSIGHT_CCUBE_MANAGER_GET_SEGMENTED_VALUES, events = ProbeEventType.BEFORE_ENTERED)
    	}
        )
    @SuppressWarnings("unchecked")
    public <T extends MetricValue> List<T> getSegmentedValues(InsightCAddress addr, TimeRange range, int numSegments) {
        List<T> vals=convertCellsToValues(valueFetcher.getCellsContaining(addr, range, numSegments));
        // The calculator allocates the fetched values across numSegments segments of the requested
        // range, which is what fills one box per segment in the box plots.
        List<T> reduced=reducer.reduceValues(addr.getMetric(), range, numSegments, vals);
        statsCollector.harvestEvents();
        return reduced;
    }

    @SuppressWarnings("unchecked")
    private <T extends MetricValue> List<T> convertCellsToValues(List<CCell> cells) {
        List<T> res=new ArrayList<T>(cells.size());
        for(CCell cell : cells) {
            // Cells without a value are dropped, so the list can be shorter than the cell list and
            // can be empty.
            if (!cell.hasValue()) {
                continue;
            }
            InsightCCellValue cellVal=(InsightCCellValue) cell.getValue();
            // The cast to T is unchecked, so a mismatched T only fails later, where the caller
            // uses the element.
            res.add((T) cellVal.getValue());
        }
        return res;
    }
    
    @Override
    @InsightOperation
    public boolean purgeBefore(Time endTime) {
    	return this.dataStore.purgeBefore(endTime);
    }
    
    @InsightOperation
    public boolean purgeAllMetricData() {
    	// Using the largest nanosecond time as the cut-off makes every stored record fall before
    	// it.
    	return this.purgeBefore(Time.inNanos(Long.MAX_VALUE));
    }
}
