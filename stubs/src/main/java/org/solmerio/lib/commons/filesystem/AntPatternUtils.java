// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.AntPatternUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Converts ANT patterns into regular expressions: {@code **} matches any number of path segments, {@code *} any
 * characters except '/', {@code ?} one character except '/'; all other characters match themselves. A pattern
 * ending in '/' matches everything below that directory.
 */
public class AntPatternUtils {

	/** Returns the regular expression of the ANT pattern, optionally ignoring case. */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = antPattern.replace('\\', '/');
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(regex.toString(), flags);
	}
}
