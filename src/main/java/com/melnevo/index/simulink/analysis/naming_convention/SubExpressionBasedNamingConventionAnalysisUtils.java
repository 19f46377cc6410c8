package com.melnevo.index.simulink.analysis.naming_convention;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Naming conventions given as regular expressions that may use named sub-expressions: the option "Sub Expressions"
 * defines them one per line as {@code $NAME=regex} (e.g. {@code $SYS=[A-Z]{3}}; empty lines and lines starting with
 * "##" are ignored), and each {@code $NAME} in a name pattern stands for its regex (as a non-capturing group).
 */
public class SubExpressionBasedNamingConventionAnalysisUtils {

	/** A name pattern of a kind of subject (e.g. "Signal-Name Pattern"): its text and the compiled expression. */
	public static class SubjectNamePattern {

		/** The name of the pattern (the option name). */
		private final String subjectName;

		/** The pattern as configured, with sub-expression references. */
		private final String patternText;

		/** The compiled pattern with the sub-expressions inserted. */
		private final Pattern pattern;

		/** Creates the pattern. */
		public SubjectNamePattern(String subjectName, String patternText, Pattern pattern) {
			this.subjectName = subjectName;
			this.patternText = patternText;
			this.pattern = pattern;
		}

		/** Returns the name of the pattern. */
		public String getSubjectName() {
			return subjectName;
		}

		/** Returns the pattern as configured. */
		public String getPatternText() {
			return patternText;
		}

		/** Returns the compiled pattern. */
		public Pattern getPattern() {
			return pattern;
		}

		/** Returns whether the whole name matches the pattern. */
		public boolean matches(String name) {
			// The whole name must match: "[a-z]+" rejects "abc1", although find() would accept it.
			return pattern.matcher(name).matches();
		}
	}

	/**
	 * Parses the sub-expression definitions (one {@code $NAME=regex} per line) into a map from the name (with the
	 * leading '$') to the regex. A missing text gives an empty map.
	 */
	public static Map<String, String> parseSubExpressions(String subExpressions) {
		Map<String, String> result = new LinkedHashMap<>();
		if (subExpressions == null) {
			return result;
		}
		// \R matches every line break, including \r\n, so definitions written on any platform
		// split the same way.
		for (String line : subExpressions.split("\\R")) {
			String trimmed = line.trim();
			// Only "##" starts a comment. A line starting with a single "#" is parsed as a
			// definition.
			if (trimmed.isEmpty() || trimmed.startsWith("##")) {
				continue;
			}
			int separator = trimmed.indexOf('=');
			// This rejects lines without '=' and lines starting with '=' (empty name). "$=x"
			// passes with the name "$".
			if (separator <= 0) {
				throw new IllegalArgumentException("Sub expression must have the form '$NAME=regex': " + trimmed);
			}
			String name = trimmed.substring(0, separator).trim();
			// The leading '$' is optional, so "SYS=..." and "$SYS=..." both define "$SYS".
			if (!name.startsWith("$")) {
				name = "$" + name;
			}
			// Only the first '=' separates, so "$A=a=b" maps "$A" to "a=b". A repeated name
			// overwrites the earlier regex but keeps its first position in the map.
			result.put(name, trimmed.substring(separator + 1).trim());
		}
		return result;
	}

	/**
	 * Builds the pattern of the subject from its text, replacing each sub-expression reference by its regex. Returns
	 * {@code null} for a missing or empty text (the subject is then not checked).
	 */
	public static SubjectNamePattern buildPattern(String subjectName, String patternText,
			Map<String, String> subExpressionMap) {
		if (patternText == null || patternText.trim().isEmpty()) {
			return null;
		}
		// References are replaced in the trimmed text. The message on a syntax error quotes the
		// untrimmed text.
		String regex = insertSubExpressions(patternText.trim(), subExpressionMap);
		try {
			return new SubjectNamePattern(subjectName, patternText.trim(), Pattern.compile(regex));
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid " + subjectName + " '" + patternText + "': " + e.getMessage(),
					e);
		}
	}

	/** Replaces the references of the sub-expressions (longest names first, so $SYS is not taken for $S). */
	private static String insertSubExpressions(String patternText, Map<String, String> subExpressionMap) {
		List<String> names = new ArrayList<>(subExpressionMap.keySet());
		// The sort is stable, so names of equal length keep their definition order. A shorter name
		// that occurs inside an already inserted regex is still replaced afterwards.
		names.sort(Comparator.comparingInt(String::length).reversed());
		String regex = patternText;
		for (String name : names) {
			// Pattern.quote makes '$' literal. quoteReplacement keeps '$' and '\' of the regex
			// from being read as group references. The group keeps alternatives local: with
			// $SYS=A|B, "$SYS_x" becomes "(?:A|B)_x".
			regex = regex.replaceAll(Pattern.quote(name),
					Matcher.quoteReplacement("(?:" + subExpressionMap.get(name) + ")"));
		}
		return regex;
	}

	/**
	 * Checks the name against the pattern: returns the message of the violation, or empty if the name matches or there
	 * is no pattern.
	 */
	public static Optional<String> checkName(String name, SubjectNamePattern pattern) {
		// A missing name is not reported as a violation.
		if (pattern == null || name == null || pattern.matches(name)) {
			return Optional.empty();
		}
		return Optional.of("The name " + MarkupUtils.formatAsSourceCode(name) + " does not match the "
				+ pattern.getSubjectName() + " " + MarkupUtils.formatAsSourceCode(pattern.getPatternText()));
	}
}
