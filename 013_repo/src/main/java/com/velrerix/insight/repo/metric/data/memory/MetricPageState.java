/*
 * Records which metric pages are in use, grouped by entry granularity, each group kept in a list
 * ordered by ascending page time. That ordering lets the cutoff checks look at the head of each
 * list and stop at the first page that is still recent. A state is serialized as a flat count and
 * list of page indices and regrouped on read, and the copy constructor and clone methods let the
 * region replace stored states instead of changing them.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.data.page.PageIndex;
import com.velrerix.insight.util.LazySortedList;
import com.velrerix.insight.util.SortedList;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Simple collection of used metric pages in different granualities. */
public class MetricPageState implements DataSerializable {
    private static final long serialVersionUID = 200571357505776985L;
    /**
     * Keyed by each page's own entry granularity; a granularity gets a list only when a page of it
     * is first marked, and purging can leave that list empty without removing the map entry.
     */
    private HashMap<Granularity,SortedList<PageIndex>> usedPages;

    public MetricPageState() {
        usedPages = new HashMap<Granularity, SortedList<PageIndex>>();
    }

    public MetricPageState(MetricPageState copy) {
        usedPages = new HashMap<Granularity, SortedList<PageIndex>>(copy.usedPages.size());
        for (Map.Entry<Granularity,SortedList<PageIndex>> ent : copy.usedPages.entrySet()) {
            // The cast assumes every list came from getOrCreatePagesForGran, which only creates
            // LazySortedList instances; each granularity in the copy gets a new LazySortedList
            // built from the original.
            usedPages.put(ent.getKey(), new LazySortedList<PageIndex>((LazySortedList<PageIndex>)ent.getValue()));
        }
    }

    public MetricPageState cloneAsMutable() {
        return new MetricPageState(this);
    }

    public void markUsed(PageIndex page) {
        SortedList<PageIndex> pagesForGran = getOrCreatePagesForGran(page.getEntryGranularity());
        pagesForGran.insert(page);
    }

    public boolean isUsed(PageIndex pageIndex) {
        SortedList<PageIndex> pagesForGran = getPagesForGran(pageIndex.getEntryGranularity());
        if (pagesForGran==null) {
            return false;
        }
        // Finds the first entry not below pageIndex in the sorted list; the page counts as used
        // only if that entry equals it, and a missing granularity or no such entry means false.
        PageIndex found = pagesForGran.getFirstMatchingOrGreaterThan(pageIndex);
        return found!=null && found.equals(pageIndex);
    }

    /**
     * Sums over all granularities, counting any empty list left by purging as zero.
     */
    public int getNumUsed() {
        int total = 0;
        for (SortedList<PageIndex> pagesForGran : usedPages.values()) {
            total += pagesForGran.size();
        }
        return total;
    }

    private SortedList<PageIndex> getOrCreatePagesForGran(Granularity gran) {
        Object o = usedPages.get(gran);
        if (o==null) {
            // The time-ascending comparator keeps index 0 the earliest page, which
            // hasPagesEndingBefore and removePagesEndingBefore depend on.
            o = new LazySortedList<PageIndex>(PageIndex.TimeAscendingComparator.INSTANCE);
            usedPages.put(gran, (SortedList<PageIndex>) o);
        }
        return (SortedList<PageIndex>) o;
    }

    private SortedList<PageIndex> getPagesForGran(Granularity gran) {
        return usedPages.get(gran);
    }

    /**
     * Only granularities named in cutoffTimes are checked, and for each only the earliest page,
     * since if it does not end before the cutoff no later page in that list does.
     */
    public boolean hasPagesEndingBefore(GranularityTimes cutoffTimes) {
        for (Map.Entry<Granularity, Time> granEntry : cutoffTimes.entrySet()) {
            SortedList<PageIndex> granPages = usedPages.get(granEntry.getKey());
            if (granPages==null || granPages.size()==0) {
                continue;
            }

            Time cutoffBefore = granEntry.getValue();
            if (pageEndsBefore(granPages.get(0), cutoffBefore)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each granularity in cutoff, counts leading pages whose end time is before the cutoff and
     * removes that many from the head, stopping at the first page that does not; for pages ending
     * at 10, 20 and 30 with cutoff 25, the first two are removed.
     */
    public Collection<PageIndex> removePagesEndingBefore(GranularityTimes cutoff) {
        Collection<PageIndex> res = new ArrayList<PageIndex>();
        for (Map.Entry<Granularity, Time> granEntry : cutoff.entrySet()) {
            SortedList<PageIndex> granPages = usedPages.get(granEntry.getKey());
            if (granPages==null || granPages.size()==0) {
                continue;
            }

            int numToRemove = 0;
            Time cutoffBefore = granEntry.getValue();
            for (PageIndex page : granPages) {
                if (pageEndsBefore(page, cutoffBefore)) {
                    numToRemove++;
                }
                else {
                    break;
                }
            }
            res.addAll(granPages.removeFromHead(numToRemove));
        }
        return res;
    }

    boolean pageEndsBefore(PageIndex page, Time time) {
        return page.getPageEndTime().isBefore(time);
    }

    /**
     * Writes the version, the total page count, then every page inline; groups are not written
     * because markUsed regroups each page by its own entry granularity on read.
     */
    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        int numToWrite = 0;
        for (SortedList<PageIndex> pages : usedPages.values()) {
            numToWrite += pages.size();
        }
        dataOutput.writeInt(numToWrite);
        for (SortedList<PageIndex> pages : usedPages.values()) {
            for (PageIndex page : pages) {
                page.toDataInline_version1(dataOutput);
            }
        }
    }

    /**
     * Must read in toData's order; the version is checked first and a fresh map replaces whatever
     * pages this state held before the pages are re-marked.
     */
    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        GemfireUtil.readVersionAndAssertEquals(dataInput, serialVersionUID);
        usedPages = new HashMap<Granularity, SortedList<PageIndex>>();
        int numToRead = dataInput.readInt();
        for (int i=0; i<numToRead; i++) {
            PageIndex readIndex = PageIndex.fromDataInline_version1(dataInput);
            markUsed(readIndex);
        }
    }

    /**
     * Copy-on-write form of markUsed: the receiver is left as it was and the marked copy is
     * returned.
     */
    public MetricPageState cloneWithPageMarkedUsed(PageIndex page) {
        MetricPageState res = new MetricPageState(this);
        res.markUsed(page);
        return res;
    }

    public void clear() {
        usedPages.clear();
    }

    public boolean hasSamePagesMarkedAs(MetricPageState other) {
        // Equal totals are required first, then each of this state's granularities must exist in
        // other with an equal list.
        if (other.getNumUsed()!=getNumUsed()) {
            return false;
        }

        for (Map.Entry<Granularity,SortedList<PageIndex>> ent : usedPages.entrySet()) {
            Granularity gran = ent.getKey();
            SortedList<PageIndex> myPages = ent.getValue();
            SortedList<PageIndex> otherPages = other.usedPages.get(gran);
            if (otherPages==null) {
                return false;
            }

            // NOTE: the use of equals is somewhat confusing since if the OTHER page is a LazyList it has
            // an override of equals(), but if it is NOT elements is compared
            if (!myPages.getList().equals(otherPages.getList())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return usedPages.toString();
    }

}
