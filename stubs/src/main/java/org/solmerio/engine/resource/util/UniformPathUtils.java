// Stand-in for the host engine's org.solmerio.engine.resource.util.UniformPathUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Helpers for uniform paths: paths with "/" as separator, relative to the project (e.g. {@code src/a/B.java}).
 */
public final class UniformPathUtils {

	/** The separator of uniform paths. */
	public static final String SEPARATOR = "/";

	/** Matches a path that starts with a Windows drive letter, e.g. {@code C:/dir} or {@code c:\dir}. */
	public static final Pattern DRIVE_LETTER_PATTERN = Pattern.compile("[a-zA-Z]:([/\\\\].*)?");

	private UniformPathUtils() {
		// static helpers only
	}

	/** Replaces all backslashes by {@link #SEPARATOR}. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Returns the path with "/" as the only separator, whatever the system it comes from. */
	public static String createSystemIndependentPath(String path) {
		return normalizeAllSeparators(path);
	}

	/**
	 * Resolves "." and ".." segments and removes duplicate separators. A leading separator is kept; ".." segments
	 * that would go above the start are kept for relative paths.
	 */
	public static String cleanPath(String path) {
		boolean absolute = path.startsWith(SEPARATOR);
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : path.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
				segments.removeLast();
			} else if (!segment.equals("..") || !absolute) {
				segments.addLast(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		return absolute ? SEPARATOR + result : result;
	}

	/** Joins the paths with exactly one separator between each two of them; {@code null} and empty paths are left out. */
	public static String concatenate(String... paths) {
		String result = "";
		for (String path : paths) {
			if (path != null) {
				result = concatenateTwo(result, path);
			}
		}
		return result;
	}

	private static String concatenateTwo(String first, String second) {
		if (first.isEmpty()) {
			return second;
		}
		if (second.isEmpty()) {
			return first;
		}
		boolean firstEnds = first.endsWith(SEPARATOR);
		boolean secondStarts = second.startsWith(SEPARATOR);
		if (firstEnds && secondStarts) {
			return first + second.substring(1);
		}
		if (firstEnds || secondStarts) {
			return first + second;
		}
		return first + SEPARATOR + second;
	}

	/** Returns the segments of the path. */
	public static String[] splitPath(String path) {
		return Arrays.stream(path.split(SEPARATOR)).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	/** Returns the last segment of the path (the file or directory name). */
	public static String getElementName(String path) {
		String trimmed = path.endsWith(SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	/** Returns the path without its last segment; the empty string for a path of one segment. */
	public static String getParentPath(String path) {
		String trimmed = path.endsWith(SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		int lastSeparator = trimmed.lastIndexOf('/');
		if (lastSeparator < 0) {
			return "";
		}
		return trimmed.substring(0, lastSeparator);
	}

	/** Returns the extension of the last segment (without the dot), or the empty string if it has none. */
	public static String getExtension(String path) {
		String name = getElementName(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/** Returns the first segment of the path, which names the project in paths that start with one. */
	public static String extractProject(String path) {
		String[] segments = splitPath(path);
		if (segments.length == 0) {
			return "";
		}
		return segments[0];
	}

	/** Returns the path without its first {@code count} segments. */
	public static String removeFirstSegments(String path, int count) {
		String[] segments = splitPath(path);
		return String.join(SEPARATOR, Arrays.copyOfRange(segments, Math.min(count, segments.length), segments.length));
	}

	/** Returns the path without its last {@code count} segments. */
	public static String removeLastSegments(String path, int count) {
		String[] segments = splitPath(path);
		String result = String.join(SEPARATOR, Arrays.copyOf(segments, Math.max(0, segments.length - count)));
		return path.startsWith(SEPARATOR) ? SEPARATOR + result : result;
	}

	/** Resolves the relative path against the directory of the base file path. */
	public static String resolveRelativePath(String basePath, String relativePath) {
		return cleanPath(concatenate(getParentPath(normalizeAllSeparators(basePath)),
				normalizeAllSeparators(relativePath)));
	}
}
