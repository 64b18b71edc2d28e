package com.velrerix.insight.application;

import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * <P>A statistics entry</P>
 * 
 */
public class ApplicationStat {
	private String			statName;
	private long	count;
	private String			notes;
	
	public ApplicationStat(String name, Number value) {
		this(name, value, "");
	}

	public ApplicationStat(String name, Number value, String text) {
		this(name, value.longValue(), text);
	}

	public ApplicationStat(String name, long value) {
		this(name, value, "");
	}

	/**
	 * Every other constructor funnels through here, so an empty or null name is always rejected. A
	 * Number-based constructor throws on a null value before this point.
	 */
	public ApplicationStat(String name, long value, String text) {
		if (StringUtil.isEmpty(name)) {
			throw new IllegalStateException("No stat. name provided for " + value + "/" + text);
		}
		statName = name;
		count = value;
		notes = text;
	}
	
	/**
	 * @return The stat. name - e.g.,
	 * <code>jvm/mem/freeMemory</code>, <code>jvm/uptime</code>, etc.
	 */
	public String getName() {
		return statName;
	}

	/**
	 * @return The stat. entry count
	 */
	public long getCount() {
		return count;
	}
	
	/**
	 * @return Optional notes for the stat. entry - may be null
	 */
	public String getNotes() {
		return notes;
	}
	
	/**
	 * Equality and hashing use only the name, so two stats with the same name but different counts
	 * are equal and a Set keeps just one of them.
	 */
	@Override
	public int hashCode() {
		// we need just the name in order to guarantee unique collection entries
		return ObjectUtil.hashCode(getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ApplicationStat	other=(ApplicationStat) obj;
		// Compares through safeCompare on the names, which keeps this consistent with the
		// name-only hashCode.
		return StringUtil.safeCompare(getName(), other.getName()) == 0;
	}

	/**
	 * Compares application stats by name
	 */
	public static class AscendingNameComparator implements Comparator<ApplicationStat> {
		/**
		 * Stateless, so the shared instance can be reused instead of creating new comparators.
		 */
		public static final AscendingNameComparator INSTANCE=new AscendingNameComparator();
		public AscendingNameComparator() {
			super();
		}
		/*
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(ApplicationStat o1, ApplicationStat o2) {
			// Null entries are compared as null names, so lists holding nulls can still be sorted.
			final String	n1=(o1 == null) ? null : o1.getName();
			final String	n2=(o2 == null) ? null : o2.getName();
			return StringUtil.safeCompare(n1, n2);
		}
		
	}
	
	@Override
	public String toString() {
		return getName() + ": " + getCount() + " (" + getNotes() + ")";
	}

	/**
	 * A convenience method that creates a {@link ApplicationStat} and adds it to
	 * the specified collection
	 * @param stats The target collection - if <code>null</code>
	 * then an {@link ArrayList} is <U>created</U> and returned as the result
	 * @param name The stat. name
	 * @param value The stat. value
	 * @return The updated (or newly created) collection - same as input
	 * if not <code>null</code>
	 * @see #addStat(List, String, long, String)
	 */
	public static final List<ApplicationStat> addStat(final List<ApplicationStat> stats, final String name, final Number value) {
		return addStat(stats, name, value, "");
	}

	/**
	 * A convenience method that creates a {@link ApplicationStat} and adds it to
	 * the specified collection
	 * @param stats The target collection - if <code>null</code>
	 * then a {@link ArrayList} is <U>created</U> and returned as the result
	 * @param name The stat. name
	 * @param value The stat. value
	 * @param notes The stat. optional notes
	 * @return The updated (or newly created) collection - same as input
	 * if not <code>null</code>
	 * @see #addStat(List, ApplicationStat)
	 * @see #ApplicationStat(String, Number, String)
	 */
	public static final List<ApplicationStat> addStat(final List<ApplicationStat> stats, final String name, final Number value, final String notes) {
		return addStat(stats, name, value.longValue(), notes);
	}
	
	/**
	 * A convenience method that creates a {@link ApplicationStat} and adds it to
	 * the specified collection
	 * @param stats The target collection - if <code>null</code>
	 * then a {@link ArrayList} is <U>created</U> and returned as the result
	 * @param name The stat. name
	 * @param value The stat. value
	 * @return The updated (or newly created) collection - same as input
	 * if not <code>null</code>
	 * @see #addStat(List, String, long, String)
	 */
	public static final List<ApplicationStat> addStat(final List<ApplicationStat> stats, final String name, final long value) {
		return addStat(stats, name, value, "");
	}
	
	/**
	 * A convenience method that creates a {@link ApplicationStat} and adds it to
	 * the specified collection
	 * @param stats The target collection - if <code>null</code>
	 * then a {@link ArrayList} is <U>created</U> and returned as the result
	 * @param name The stat. name
	 * @param value The stat. value
	 * @param notes The stat. optional notes
	 * @return The updated (or newly created) collection - same as input
	 * if not <code>null</code>
	 * @see #addStat(List, ApplicationStat)
	 * @see #ApplicationStat(String, long, String)
	 */
	public static final List<ApplicationStat> addStat(final List<ApplicationStat> stats, final String name, final long value, final String notes) {
		return addStat(stats, new ApplicationStat(name, value, notes));
	}
	
	/**
	 * A convenience method that adds a specific entry to a stats collection
	 * @param existing The target collection - if <code>null</code>
	 * then an {@link ArrayList} is <U>created</U> and returned as the result
	 * @param appStat The {@link ApplicationStat} entry to be added - ignored
	 * if <code>null</code>
	 * @return The updated (or newly created) collection - same as input
	 * if not <code>null</code>
	 */
	public static final List<ApplicationStat> addStat(final List<ApplicationStat> existing, final ApplicationStat appStat) {
		// A null entry leaves the list untouched and returns it as-is, even when it is null; a new
		// list is created only when there is something to add.
		if (appStat == null) {
			return existing;
		}
		
		final List<ApplicationStat>	stats=(existing == null) ? new ArrayList<ApplicationStat>() : existing;
		stats.add(appStat);
		return stats;
	}
}
