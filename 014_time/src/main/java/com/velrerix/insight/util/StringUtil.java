package com.velrerix.insight.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.ObjectName;

public final class StringUtil {
	/**
	 * Initial capacity that suits most short log/message strings
	 */
	public static final int DEFAULT_SIZE=64;
	/**
	 * Compares {@link URI}s by their scheme only (case insensitive)
	 */
	public static final Comparator<URI> BY_SCHEME_COMPARATOR=
			(u1, u2) -> safeCompare(u1.getScheme(), u2.getScheme(), false);

	private StringUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	public static boolean isEmpty (CharSequence s) {
		return (s == null) || (s.length() <= 0);
	}

	public static int getSafeLength (String s) {
		return (s == null) ? 0 : s.length();
	}

	public static String safeToString (Object o) {
		return (o == null) ? null : o.toString();
	}

	/**
	 * @return Negative, zero or positive as with {@link String#compareTo(String)} - {@code null}
	 * is smaller than any string
	 */
	public static int safeCompare (String s1, String s2) {
		return safeCompare(s1, s2, true);
	}

	public static int safeCompare (String s1, String s2, boolean caseSensitive) {
		// The same reference, including both null, compares equal.
		if (s1 == s2) {
			return 0;
		} else if (s1 == null) {
			return (-1);
		} else if (s2 == null) {
			return 1;
		} else {
			return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
		}
	}

	/**
	 * @return The string's hash code - 0 for {@code null}
	 */
	public static int hashCode (String s, boolean caseSensitive) {
		if (s == null) {
			return 0;
		}
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		return caseSensitive ? s.hashCode() : s.toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * @return {@code true} if the string starts with the prefix and has more characters after it
	 */
	public static boolean isProperPrefix (String s, String prefix) {
		// A string equal to the prefix does not count: isProperPrefix("ab", "ab") is false.
		return (s != null) && (s.length() > prefix.length()) && s.startsWith(prefix);
	}

	/**
	 * @return The string itself if it has at most {@code maxLen} characters, else its first
	 * characters followed by "..." so that the result has {@code maxLen} characters
	 */
	public static String chopTailAndEllipsify (String s, int maxLen) {
		if ((s == null) || (s.length() <= maxLen)) {
			return s;
		}
		// E.g. "abcdefgh" with maxLen 6 gives "abc...".
		return s.substring(0, maxLen - 3) + "...";
	}

	public static String createStringOfLen (int len) {
		// A negative len throws IllegalArgumentException.
		return "x".repeat(len);
	}

	/**
	 * @return Index of the n-th (1 = last) occurrence of the character counting from the end -
	 * (-1) if there are fewer occurrences
	 */
	public static int indexOfNthCharFromTail (String s, char c, int n) {
		// An n of 0 or less returns s.length().
		int	index=s.length();
		for (int count=0; count < n; count++) {
			// Each search starts just before the previous hit: "a.b.c" with '.' gives 3 for n=1
			// and 1 for n=2.
			if ((index=s.lastIndexOf(c, index - 1)) < 0) {
				return (-1);
			}
		}
		return index;
	}

	/**
	 * @return The smallest index at which any of the characters occurs - (-1) if none does
	 */
	public static int findMinOccurrence (String s, String chars) {
		int	minIndex=(-1);
		for (int i=0; i < chars.length(); i++) {
			int	index=s.indexOf(chars.charAt(i));
			if ((index >= 0) && ((minIndex < 0) || (index < minIndex))) {
				minIndex = index;
			}
		}
		return minIndex;
	}

	/**
	 * @return The part after the last occurrence of any of the characters - the whole string if
	 * none occurs
	 */
	public static String subStringAfterLast (String s, char[] chars) {
		int	lastIndex=(-1);
		for (char c : chars) {
			// Stays -1 when none occurs, so substring(0) returns the whole string: "a/b.c" with
			// '/' and '.' gives "c".
			lastIndex = Math.max(lastIndex, s.lastIndexOf(c));
		}
		return s.substring(lastIndex + 1);
	}

	public static Collection<String> explode (String s, String separator) {
		return explode(s, separator, false, false);
	}

	/**
	 * @param s The string to split - may be {@code null}/empty (empty result)
	 * @param separator The (literal) separator between the parts
	 * @param trimSpaces Whether to trim each part
	 * @param ignoreEmpty Whether to leave out empty parts (checked after trimming)
	 * @return The parts in order of appearance
	 */
	public static Collection<String> explode (String s, String separator, boolean trimSpaces, boolean ignoreEmpty) {
		List<String>	parts=new ArrayList<String>();
		if (isEmpty(s)) {
			return parts;
		}
		// The <= lets a trailing separator yield a final empty part: "a," gives ["a", ""]. The
		// separator must not be empty, or start never advances.
		for (int start=0; start <= s.length(); ) {
			int		end=s.indexOf(separator, start);
			if (end < 0) {
				end = s.length();
			}
			String	part=s.substring(start, end);
			if (trimSpaces) {
				part = part.trim();
			}
			if ((!ignoreEmpty) || (part.length() > 0)) {
				parts.add(part);
			}
			// Skips the whole separator, which may be several characters long.
			start = end + separator.length();
		}
		return parts;
	}

	public static String implode (Collection<String> values, String separator) {
		return String.join(separator, values);
	}

	/**
	 * @return The (decoded) query parameters of the {@link URI} - a name without a value maps to
	 * an empty string
	 */
	public static Map<String,String> parseURIQuery (URI uri) {
		Map<String,String>	params=new LinkedHashMap<String,String>();
		// getQuery returns the decoded query, or null when there is none, which explode turns into
		// no parts.
		for (String pair : explode(uri.getQuery(), "&", false, true)) {
			int	sepPos=pair.indexOf('=');
			if (sepPos < 0) {
				params.put(pair, "");
			} else {
				// Splits at the first '=' only, so a value may contain '='; a repeated name keeps
				// its first position but the last value.
				params.put(pair.substring(0, sepPos), pair.substring(sepPos + 1));
			}
		}
		return params;
	}

	/**
	 * @return The value as is, or quoted ({@link ObjectName#quote(String)}) if it cannot appear
	 * unquoted as a JMX {@link ObjectName} property value
	 */
	public static String smartQuoteObjectName (String value) {
		for (int i=0; i < value.length(); i++) {
			if (",=:\"*?\n".indexOf(value.charAt(i)) >= 0) {
				return ObjectName.quote(value);
			}
		}
		// An empty value cannot appear unquoted either.
		return value.isEmpty() ? ObjectName.quote(value) : value;
	}

	/**
	 * @return The throwable's stack trace (including causes)
	 */
	public static String throwableToString (Throwable t) {
		// Starts with room for 1024 characters (DEFAULT_SIZE * 16); the writer grows beyond that.
		StringWriter	sw=new StringWriter(DEFAULT_SIZE * 16);
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
