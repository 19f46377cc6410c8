// Stand-in for the host engine's org.solmerio.lib.commons.string.StringUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

	/** Returns the string of the given number of UTF-8 bytes from the offset. */
	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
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

	/** Returns the part after the last occurrence of the separator, or the whole string if there is none. */
	public static String getLastPart(String text, char separator) {
		return getLastPart(text, String.valueOf(separator));
	}

	/** Returns the string with its first character in upper case. */
	public static String capitalize(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The characters escaped by {@link #escapeMarkdownChars(String)}. */
	private static final String MARKDOWN_SPECIAL_CHARS = "\\`*_{}[]()#+-!|<>";

		/** Concatenates the string forms of the items, separated by ", ". */
	public static String concat(Iterable<?> items) {
		return concat(items, ", ");
	}

/** Joins the string forms of the items with the separator ({@code null} is taken as empty). */
	public static String concat(Iterable<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		for (Object item : items) {
			if (builder.length() > 0 && separator != null) {
				builder.append(separator);
			}
			builder.append(item);
		}
		return builder.toString();
	}

	/** Joins the string forms of the items the iterator gives with the separator. */
	public static String concat(Iterator<?> items, String separator) {
		List<Object> list = new ArrayList<>();
		items.forEachRemaining(list::add);
		return concat(list, separator);
	}

	/** Joins the string forms of the items with the separator ({@code null} is taken as empty). */
	public static String concat(Object[] items, String separator) {
		return concat(Arrays.asList(items), separator);
	}

	/** Returns the part before the first occurrence of the separator, or the whole text if it does not occur. */
	public static String getFirstPart(String text, String separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the part before the first occurrence of the separator, or the whole text if it does not occur. */
	public static String getFirstPart(String text, char separator) {
		return getFirstPart(text, String.valueOf(separator));
	}

	/** Removes the last occurrence of the separator and all after it; returns the text if it does not occur. */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Cuts the text to the given length (including a trailing "..." if it was cut). */
	public static String truncateWithThreeDots(String text, int maxLength) {
		return truncate(text, maxLength, "...");
	}

	/** Cuts the text to the given length (including a trailing ellipsis if it was cut). */
	public static String truncateWithEllipsis(String text, int maxLength) {
		return truncate(text, maxLength, "\u2026");
	}

	/** Cuts the text to the given length. */
	public static String truncate(String text, int maxLength) {
		return truncate(text, maxLength, "");
	}

	/** Cuts the text to the given length (including the suffix that marks the cut). */
	public static String truncate(String text, int maxLength, String suffix) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - suffix.length())) + suffix;
	}

	/** Cuts the text to the given length (including a trailing "..." if it was cut). */
	public static String abbreviate(String text, int maxLength) {
		return truncateWithThreeDots(text, maxLength);
	}

	/** Splits the text into its lines. */
	public static List<String> splitLinesAsList(String text) {
		return new ArrayList<>(Arrays.asList(splitLines(text)));
	}

	/** Splits the text at the separator (a plain string) into trimmed, non-empty parts. */
	public static List<String> splitToList(String text, String separator) {
		List<String> result = new ArrayList<>();
		if (isEmpty(text)) {
			return result;
		}
		for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
			if (!part.trim().isEmpty()) {
				result.add(part.trim());
			}
		}
		return result;
	}

	/** Returns whether the text starts with one of the prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		return Arrays.stream(prefixes).anyMatch(text::startsWith);
	}

	/** Returns whether the text ends with one of the suffixes. */
	public static boolean endsWithOneOf(String text, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(text::endsWith);
	}

	/** Returns whether the text equals one of the candidates. */
	public static boolean equalsOneOf(String text, String... candidates) {
		return Arrays.asList(candidates).contains(text);
	}

	/** Returns whether the text contains all of the parts. */
	public static boolean containsAll(String text, String... parts) {
		return Arrays.stream(parts).allMatch(text::contains);
	}

	/** Returns the text with its first character in upper case. */
	public static String toFirstUpper(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/** Appends an "s" to the text unless the count is one. */
	public static String pluralize(String text, int count) {
		if (count == 1) {
			return text;
		}
		return text + "s";
	}

	/** Returns {@code null} for the empty string, else the string. */
	public static String nullIfEmpty(String text) {
		if (isEmpty(text)) {
			return null;
		}
		return text;
	}

	/** Returns the default for {@code null} or the empty string, else the string. */
	public static String defaultIfNullOrEmpty(String text, String defaultValue) {
		if (isEmpty(text)) {
			return defaultValue;
		}
		return text;
	}

	/** Replaces each key of the map that occurs in the text by its value. */
	public static String replaceFromMap(String text, Map<String, String> replacements) {
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}

	/** Replaces each key of the map by its value (the escaped form). */
	public static String escapeChars(String text, Map<String, String> escapes) {
		return replaceFromMap(text, escapes);
	}

	/** Replaces each value of the map (the escaped form) by its key. */
	public static String unescapeChars(String text, Map<String, String> escapes) {
		for (Map.Entry<String, String> entry : escapes.entrySet()) {
			text = text.replace(entry.getValue(), entry.getKey());
		}
		return text;
	}

	/** Removes all occurrences of the parts. */
	public static String removeAll(String text, String[] parts) {
		for (String part : parts) {
			text = text.replace(part, "");
		}
		return text;
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String first, String second) {
		int length = 0;
		while (length < first.length() && length < second.length()
				&& first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
			length++;
		}
		return first.substring(first.length() - length);
	}

	/** Returns the first line of the text. */
	public static String getFirstLine(String text) {
		return splitLines(text)[0];
	}

	/** Returns the bytes as lower-case hexadecimal string. */
	public static String encodeAsHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	/** Returns the bytes of a hexadecimal string. */
	public static byte[] decodeFromHex(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** Escapes the characters with a special meaning in Markdown by a backslash. */
	public static String escapeMarkdownChars(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (MARKDOWN_SPECIAL_CHARS.indexOf(c) >= 0) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/** Reverts {@link #escapeMarkdownChars(String)}. */
	public static String unescapeMarkdownChars(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && MARKDOWN_SPECIAL_CHARS.indexOf(text.charAt(i + 1)) >= 0) {
				c = text.charAt(++i);
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/** Returns the string forms of the items. */
	public static List<String> toStrings(Collection<?> items) {
		return items.stream().map(String::valueOf).collect(Collectors.toList());
	}

	/** Removes surrounding single quotes. */
	public static String removeSingleQuotes(String text) {
		return removeSurrounding(text, '\'');
	}

	/** Removes surrounding double quotes. */
	public static String removeDoubleQuotes(String text) {
		return removeSurrounding(text, '"');
	}

	/** Removes the quote character at both ends if it is present at both. */
	private static String removeSurrounding(String text, char quote) {
		if (text.length() >= 2 && text.charAt(0) == quote && text.charAt(text.length() - 1) == quote) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** Returns the index of the n-th (1-based) occurrence of the character, or -1. */
	public static int indexOfNthOccurrence(String text, char character, int n) {
		int index = -1;
		for (int i = 0; i < n; i++) {
			index = text.indexOf(character, index + 1);
			if (index < 0) {
				return -1;
			}
		}
		return index;
	}

	/** Returns a string of the given length made of the character. */
	public static String fillString(int length, char character) {
		return String.valueOf(character).repeat(Math.max(0, length));
	}

	/** Returns the text prefixed with the ensured prefix. */
	public static String ensureStartsWith(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text;
		}
		return prefix + text;
	}

	/** Returns the name, or the name with the smallest numeric suffix that is not among the used names. */
	public static String createUniqueName(String name, Set<String> usedNames) {
		String result = name;
		for (int i = 1; usedNames.contains(result); i++) {
			result = name + "_" + i;
		}
		return result;
	}

	/** Counts the occurrences of the character. */
	public static int countCharacter(String text, char character) {
		return (int) text.chars().filter(c -> c == character).count();
	}

	/** Converts a camel case name into an underscore separated name ("fooBar" to "foo_bar"). */
	public static String camelCaseToUnderscored(String text) {
		return text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	/** Prefixes the text with the prefix and the separator, unless the prefix is empty. */
	public static String addPrefix(String text, String separator, String prefix) {
		if (isEmpty(prefix)) {
			return text;
		}
		return prefix + separator + text;
	}

	/** Returns the Levenshtein distance of the strings (insertions, deletions and substitutions of characters). */
	public static int editDistance(String first, String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				int substitution = previous[j - 1] + (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(substitution, Math.min(previous[j] + 1, current[j - 1] + 1));
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}
}
