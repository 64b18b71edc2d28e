/*
 * Takes a snapshot of JVM figures through the java.lang.management beans and Runtime. It covers
 * heap and non-heap use, Runtime memory sizes, processor count, uptime, and the current and peak
 * use of each valid memory pool. Each figure becomes an ApplicationStat whose name starts with
 * "jvm/", matching the group prefix this provider reports.
 */
package com.velrerix.insight.application;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <P>Provides some statistics reported by the JVM</P>
 * 
 *
 */
@InsightComponent
public class JVMStatistics implements ProvidesStats {
	public static final String	STATS_GROUP_PREFIX="jvm";
	public JVMStatistics() {
		super();
	}

	/*
	 * @see com.velrerix.insight.application.ProvidesStats#getGroupPrefix()
	 */
	@Override
	public String getGroupPrefix() {
		return STATS_GROUP_PREFIX;
	}
	
	/*
	 * @see com.velrerix.insight.application.ProvidesStats#getStats()
	 */
	@Override
	public List<ApplicationStat> getStats() {
		final Runtime				rt=Runtime.getRuntime();
		final RuntimeMXBean		runMX=ManagementFactory.getRuntimeMXBean();
		final MemoryMXBean		mem=ManagementFactory.getMemoryMXBean();
		final Collection<? extends MemoryPoolMXBean>	pools=ManagementFactory.getMemoryPoolMXBeans();
		// This is only an initial capacity; the list grows as needed, since each pool adds two
		// entries.
		final List<ApplicationStat>	stats=new ArrayList<ApplicationStat>(
				ListUtil.size(pools) + 8 /* room for the fixed stats */);
		stats.add(createMemoryUsageStat("mem/heap", mem.getHeapMemoryUsage()));
		stats.add(createMemoryUsageStat("mem/nonHeap", mem.getNonHeapMemoryUsage()));

		// These names carry "jvm/" themselves, while createMemoryUsageStat adds it for the names
		// passed to it.
		stats.add(new ApplicationStat("jvm/mem/maxMemory", rt.maxMemory()));
		stats.add(new ApplicationStat("jvm/mem/totalMemory", rt.totalMemory()));
		stats.add(new ApplicationStat("jvm/mem/freeMemory", rt.freeMemory()));

		stats.add(new ApplicationStat("jvm/cpu/availableProcessors", rt.availableProcessors()));
		
		stats.add(new ApplicationStat("jvm/uptime", runMX.getUptime()));
		
		if (ListUtil.size(pools) > 0) {
			for (final MemoryPoolMXBean pool : pools) {
				// An invalid pool's getUsage returns null, which would fail in
				// createMemoryUsageStat.
				if (!pool.isValid()) {
					continue;
				}
				String	poolName=pool.getName();
				if (!StringUtil.isEmpty(poolName)) {
					// Spaces are replaced so the name stays one path segment; for example, "Eden
					// Space" gives "jvm/mem/pool/Eden_Space/usage".
					poolName = poolName.replace(' ', '_');
				}
				final String	prefix="mem/pool/" + poolName;
				stats.add(createMemoryUsageStat(prefix + "/usage", pool.getUsage()));
				stats.add(createMemoryUsageStat(prefix + "/peak", pool.getPeakUsage()));
			}
		}
		
		return stats;		
	}
	
	/**
	 * Only the used bytes are kept; the committed and max values of the MemoryUsage are dropped.
	 */
	static ApplicationStat createMemoryUsageStat (final String name, final MemoryUsage usage) {
		return new ApplicationStat("jvm/" + name, usage.getUsed());
	}
}
