package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for parsers of C# compiler (like) warning logs.
 */
public abstract class CSCompilerWarningsLikeParserBase extends FindingCollectingReportParserBase {

	/**
	 * Matches lines such as "1>src\A.cs(12,5): warning CS0219: text [proj.csproj]". Group 1 is the
	 * file, 2 the line, 3 the rule id (which must start with a supported prefix), 4 the message
	 * and 5 the optional trailing project. This is an instance field because the prefixes come
	 * from a subclass method called during construction.
	 */
	final Pattern singleLineNumberWarning = Pattern.compile(
			"(?:[\\d\\s\\.:]*\\d+>)?"
					+ "\\s*(.*)\\(([0-9]+)(?:,[0-9]+)?\\).*warning[:\\s]*("
					+ getWarningsTypePrefixPattern() + "\\w*):\\s?(.*?)\\s?(?:"
					+ "\\[([^\\[]*)\\]$)?");
	/**
	 * Groups are rule id, message and the bracketed file, in that order; the matched warnings are
	 * recorded as file-level findings.
	 */
	final static Pattern MS_BUILD_WARNING = Pattern
			.compile("MSBUILD : warning : (\\w*) : (.*)\\[(.*)\\]");

	/**
	 * Data holder storing all C# Compiler findings.
	 */
	private List<CSCompilerWarningLikeFinding> csCompilerWarningFindings;

	@Override
	protected void resetState() {
		super.resetState();
		// A fresh list per reset keeps warnings from earlier reports from being collected again.
		csCompilerWarningFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, @Nullable String reportPath) {
		CSCompilerWarningsLikeAnalyzer analyzer = new CSCompilerWarningsLikeAnalyzer();
		// A new analyzer is created per report, but every warning goes into the shared list in the
		// outer instance.
		analyzer.loadReport(report);
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (CSCompilerWarningLikeFinding compilerWarning : csCompilerWarningFindings) {
			String warningLocation = normalizeAndCleanPath(compilerWarning);
			Optional<String> uniformPath = resolvePath(warningLocation);
			// Warnings whose path cannot be resolved to a uniform path are dropped silently.
			if (!uniformPath.isPresent()) {
				continue;
			}

			DetachedFinding finding = createLineFinding(
					compilerWarning.lineNumber, uniformPath.get(),
					compilerWarning.ruleId, getInternalFindingsCategoryName(),
					compilerWarning.message);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * Normalizes and sanitizes potentially invalid paths for CS Compiler (like) warnings.
	 */
	private static String normalizeAndCleanPath(CSCompilerWarningLikeFinding compilerWarning) {
		// Separators are normalized before cleaning so that backslash paths from Windows logs are
		// handled as well.
		String warningLocation = UniformPathUtils.normalizeAllSeparators(compilerWarning.location);
		warningLocation = UniformPathUtils.cleanPath(warningLocation);
		return warningLocation;
	}

	/**
	 * Creates a new finding of type CSFinding and stores it in a data holder. This data holder will later be processed
	 * by collectFindings().
	 */
	protected void createCSCompilerWarningFinding(String message,
			String location, String ruleId, int lineNumber) {
		csCompilerWarningFindings.add(
				new CSCompilerWarningLikeFinding(message, location, ruleId, lineNumber));
	}

	/**
	 * Returns the category, the findings will be associated.
	 */
	protected abstract String getInternalFindingsCategoryName();

	private String getWarningsTypePrefixPattern() {
		return "(?:" + getSupportedWarningsTypePrefixes().stream().collect(Collectors.joining("|")) + ")";
	}

	/**
	 * Return the list of which compiler warnings from C# should be imported. The source Prefixed is prepended to
	 * capture groups in line number matching.
	 */
	protected abstract Collection<String> getSupportedWarningsTypePrefixes();

	/**
	 * Handles the reading of the CS compiler log report.
	 */
	public class CSCompilerWarningsLikeAnalyzer {

		/** Creates findings for a warning line that contains a line number. */
		private void createSingleLineFindings(String line,
				Pattern lineNumberWarningPattern) {
			Matcher matcher = lineNumberWarningPattern.matcher(line);

			// Non-matching lines are simply ignored, so arbitrary build output can be fed in.
			if (!matcher.matches()) {
				return;
			}

			String filename = matcher.group(1);
			// The pattern allows digits only, so parseInt here can fail only on overflow.
			int lineNum = Integer.parseInt(matcher.group(2));
			String ruleId = matcher.group(3);
			String message = matcher.group(4);
			String project = matcher.group(5);

			if (project != null) {
				// some warnings are printed with paths relative to the project's root directory
				// e.g. "file.cs(line,char): warning CS0219: The variable 'x' is assigned...[path\to\project.csproj]"
				// To resolve the path, we have to know the directory of the project...
				boolean useBackslashSeparator = project.contains("\\");

				project = UniformPathUtils.normalizeAllSeparators(project);
				// The file name is taken relative to the project path, e.g. project "a/b/p.csproj"
				// with "f.cs" gives a path under "a/b".
				String projectPrefixedFilename = UniformPathUtils.resolveRelativePath(project, filename);
				if (useBackslashSeparator) {
					projectPrefixedFilename = projectPrefixedFilename.replace(UniformPathUtils.SEPARATOR, "\\");
				}

				createCSCompilerWarningFinding(message, projectPrefixedFilename, ruleId, lineNum);
			} else {
				createCSCompilerWarningFinding(message, filename, ruleId, lineNum);
			}
		}

		/**
		 * Reads and fills the the data holders for the findings that do not
		 * occur in a specific lines of code, but relate to the whole file.
		 */
		private void createWarningFinding(String line, Pattern warningPattern) {
			Matcher matcher = warningPattern.matcher(line);

			if (matcher.matches()) {
				String filename = matcher.group(3);
				String ruleId = matcher.group(1);
				String message = matcher.group(2);

				// A line number of -1 marks a finding for the whole file rather than a specific
				// line.
				createCSCompilerWarningFinding(message, filename, ruleId, -1);
			}
		}

		/**
		 * Loads the given log data into the compiler log structure
		 */
		public void loadReport(String report) {
			String[] lines = StringUtils.splitLines(report);

			for (String line : lines) {
				// Each line is tried against both patterns, so a line matching both yields two
				// findings.
				createSingleLineFindings(line, singleLineNumberWarning);
				createWarningFinding(line, MS_BUILD_WARNING);
			}
		}
	}

	/**
	 * Information about a single csc custom Finding
	 */
	private class CSCompilerWarningLikeFinding {

		/** Filename */
		final String location;

		/** Warning id */
		final String ruleId;

		/** Message */
		final String message;

		/** Line number */
		final int lineNumber;

		public CSCompilerWarningLikeFinding(String message, String location,
				String ruleId, int lineNumber) {
			this.location = location;
			this.ruleId = ruleId;
			this.message = message;
			this.lineNumber = lineNumber;
		}
	}
}
