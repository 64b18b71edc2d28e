package com.velrerix.insight.application;

import com.velrerix.insight.util.StringUtil;

import java.util.Comparator;
import java.util.List;

/**
 * <P>A way to provide interesting/useful statistics to the end-user</P>
 * 
 */
public interface ProvidesStats {
	/**
	 * A comparator that orders the providers by their group prefix
	 */
	Comparator<ProvidesStats> BY_GROUP_PREFIX_COMPARATOR=
		new Comparator<ProvidesStats>() {
			/*
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(ProvidesStats o1, ProvidesStats o2) {
				// A null provider sorts as a null prefix instead of throwing.
				final String	p1=(o1 == null) ? null : o1.getGroupPrefix();
				final String	p2=(o2 == null) ? null : o2.getGroupPrefix();
				return StringUtil.safeCompare(p1, p2);
			}
		};
	
	/**
	 * @return An overall {@link String} representation of the stats grouping meant to
	 * disambiguate clashing stat. names without forcing the implementor to know about other
	 * values
	 */
	String getGroupPrefix ();
	
	/**
	 * @return The currently available statistics entries
	 */
	List<ApplicationStat> getStats ();
}
