package com.velrerix.insight.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Matches paths against Ant-style patterns, each compiled once into a regular expression:
 * {@code ?} matches one character and {@code *} zero or more characters within a path segment,
 * {@code **} zero or more whole segments (e.g. {@code /app/**} matches {@code /app} and
 * {@code /app/a/b}).
 */
public class SpeedyAntPathMatcher {
	/**
	 * Copy-on-write, so match can iterate while patterns are added or cleared.
	 */
	private final List<Pattern> patterns=new CopyOnWriteArrayList<Pattern>();

	public SpeedyAntPathMatcher () {
		super();
	}

	public void addPattern (String antPattern) {
		patterns.add(Pattern.compile(toRegex(antPattern)));
	}

	public void clearPatterns () {
		patterns.clear();
	}

	/**
	 * @return {@code true} if the path matches any of the patterns
	 */
	public boolean match (String path) {
		for (Pattern p : patterns) {
			if (p.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}

	private static String toRegex (String antPattern) {
		StringBuilder	sb=new StringBuilder(antPattern.length() + 16);
		for (int pos=0, len=antPattern.length(); pos < len; pos++) {
			char	c=antPattern.charAt(pos);
			if (antPattern.startsWith("/**", pos) && (pos + 3 == len)) {
				sb.append("(?:/.*)?");
				pos += 2;
			} else if (antPattern.startsWith("**/", pos)) {
				sb.append("(?:.*/)?");
				pos += 2;
			} else if (antPattern.startsWith("**", pos)) {
				sb.append(".*");
				pos++;
			} else if (c == '*') {
				sb.append("[^/]*");
			} else if (c == '?') {
				sb.append("[^/]");
			} else {
				// All other characters but letters and digits are escaped, so regex characters
				// such as '.' match literally.
				sb.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
			}
		}
		return sb.toString();
	}
}
