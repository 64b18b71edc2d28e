package com.velrerix.insight.config;

/** Utility methods for dealing with Insight versions */
public class InsightVersionUtil {

	/**
	 * <p>Splits a version string (e.g., "1.8.0") into an array of the version numbers delimited by ".".
	 * All characters other than digits and "." are removed from version prior to parsing.</p>
	 * <p><code>"1.8.0"</code> -&gt; <code>int[] {1, 8, 0}</code></p>
	 * <p><code>"a1.e8.o0"</code> -&gt; <code>int[] {1, 8, 0}</code></p>
	 * <p><code>"1.8.0b2"</code> -&gt; <code>int[] {1, 8, 2}</code></p>
	 * <p><code>"1.8"</code> -&gt; <code>int[] {1, 8}</code></p>
	 *  
	 * @param version a valid version string
	 * @return the version numbers
	 */
	public static int[] toVersionArray(String version) {
		// Digits in suffixes are merged into the last segment: "1.8.0b2" becomes "1.8.02", which
		// parses to 2.
		String normalizedVersion = version.replaceAll("[^0-9.]", "");
		String[] splits = normalizedVersion.split("\\.");
		// An empty segment, as in "1..8" or a version with no digits, makes parseInt throw
		// NumberFormatException.
		int[] versionArray = new int[splits.length];
		for (int i = 0; i < splits.length; i++) {
			versionArray[i] = Integer.parseInt(splits[i]);
		}
		return versionArray;
	}
	
	/**
	 * Compares two versions.
	 * <ul>
	 * <li>if (version &lt; otherVersion) then returns -1</li>
	 * <li>if (version &gt; otherVersion) then returns 1</li>
	 * <li>otherwise (they are equivalent) then return 0</li>
	 * </ul>
	 */
	public static int compare(String version, String otherVersion) {
		int[] current = InsightVersionUtil.toVersionArray(version);
		int[] agent = InsightVersionUtil.toVersionArray(otherVersion);
		// Only the shared leading positions are compared, and the first difference decides.
		for (int i = 0; i < current.length && i < agent.length; i++) {
			if (current[i] > agent[i]) {
				return 1;
			} else if (current[i] < agent[i]) {
				return -1;
			}
		}
		// With an equal common prefix the longer version wins, so "1.8.0" is greater than "1.8"
		// rather than equal.
		if (current.length > agent.length) {
			return 1;
		} else if (current.length < agent.length) {
			return -1;
		} else {
			return 0;
		}
	}
	
}
