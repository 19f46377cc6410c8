// Stand-in for the host engine's org.solmerio.lib.commons.string.StringUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;

/** Static helpers for strings. */
public class StringUtils {

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the empty string for null, else the string. */
	public static String emptyIfNull(String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	/** Returns the default for null, else the string. */
	public static String defaultIfNull(String text, String defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		return text;
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes; {@code null} gives {@code null}. */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Replaces all line separators ("\r\n", "\r", "\n") with "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		return text.replaceAll("\r\n?", "\n");
	}

	/** Removes the prefix from the string if it starts with it. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix from the string if it ends with it. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Appends the suffix to the string unless it already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Splits the text at line breaks (\r\n, \r or \n). */
	public static String[] splitLines(String text) {
		return text.split("\r\n|\r|\n", -1);
	}

	/** Replaces all line breaks (\r\n, \r or \n) of the text by the given string. */
	public static String replaceLineBreaks(String text, String replacement) {
		return text.replaceAll("\r\n|\r|\n", java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/** Returns the part after the last occurrence of the separator, or the whole string if there is none. */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/** Returns the string with its first character in upper case. */
	public static String capitalize(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
