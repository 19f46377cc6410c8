/*
 * Turns SwiftLint's line-oriented text output into findings grouped by uniform path. parseOutput
 * splits the output into lines and hands each one to processLine. processLine cuts out the file,
 * line number, message and rule using colon and parenthesis positions and maps the file to a
 * uniform path. createFinding then turns the line number into a whole-line text region over the
 * analysed element's text. Lines that fail a format or lookup check are logged and skipped.
 */
package com.melnevo.index.findings.swiftlint;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the output of SwiftLint into findings.
 */
public class SwiftLintOutputParser {

	public static final String FINDING_CATEGORY = "swiftlint";
	private static final Logger LOGGER = LogManager.getLogger();
	private final PathLookupIndex pathLookupIndex;
	/**
	 * Caches one offset converter per uniform path, filled lazily and kept for the parser's
	 * lifetime.
	 */
	private final Map<String, LineOffsetConverter> uniformPathToConverter;
	/**
	 * Holds the analysed elements keyed by uniform path; a finding is created only for paths
	 * present here.
	 */
	private final Map<String, TokenElementInfo> uniformPathToElement;

	public SwiftLintOutputParser(PathLookupIndex pathLookupIndex, Map<String, TokenElementInfo> uniformPathToElement) {
		this.uniformPathToConverter = new HashMap<>();

		this.pathLookupIndex = pathLookupIndex;
		this.uniformPathToElement = uniformPathToElement;
	}

	/**
	 * Returns an empty map for null or empty output; otherwise every line is tried and bad lines
	 * are dropped one by one.
	 */
	public ListMap<String, IndexFinding> parseOutput(String swiftLintOutput) {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (StringUtils.isEmpty(swiftLintOutput)) {
			LOGGER.info("SwiftLint output was empty");
			return findings;
		}
		String[] lines = StringUtils.splitLines(swiftLintOutput);
		for (String line : lines) {
			processLine(findings, line);
		}
		return findings;
	}

	/**
	 * Expects the file path before the first colon, the line number before the
	 * second colon, the message after the fifth colon and the rule in the trailing
	 * parentheses.
	 */
	private void processLine(ListMap<String, IndexFinding> findings, String line) {
		int firstColonIndex = line.indexOf(':');
		if (firstColonIndex == -1) {
			LOGGER.error("Unexpected SwiftLint result format: " + line);
			return;
		}

		String file = line.substring(0, firstColonIndex);
		// The path is resolved before the rest of the line is checked, so a line for an unknown
		// file is skipped with a warning.
		Optional<String> uniformPath = pathLookupIndex.lookupBestPath(file);
		if (uniformPath.isEmpty()) {
			LOGGER.warn("No uniform path for file found: " + file);
			return;
		}

		int secondColonIndex = line.indexOf(':', firstColonIndex + 1);
		if (secondColonIndex == -1) {
			LOGGER.error("Unexpected SwiftLint result format: " + line);
			return;
		}

		// For "/w/A.swift:12:5: warning: Line Length Violation: Too long (line_length)", the fifth
		// colon follows "Violation".
		int fifthColonIndex = StringUtils.indexOfNthOccurrence(line, ':', 5);
		if (fifthColonIndex == -1) {
			LOGGER.error("Unexpected SwiftLint result format: " + line);
			return;
		}

		int openParenIndex = line.lastIndexOf('(');
		if (openParenIndex == -1) {
			LOGGER.error("Unexpected SwiftLint message format: " + line);
			return;
		}
		// The end index stops one character before the parenthesis to drop the separating space,
		// giving "Too long" in the example above.
		String message = line.substring(fifthColonIndex + 1, openParenIndex - 1).trim();
		// Takes the text up to the last character of the line, so for the example it yields
		// "line_length".
		String rule = line.substring(openParenIndex + 1, line.length() - 1);

		// The text between the first two colons must be an integer; NumberFormatException is not
		// caught here.
		int lineNumber = Integer.parseInt(line.substring(firstColonIndex + 1, secondColonIndex));

		IndexFinding finding = createFinding(uniformPath.get(), lineNumber, message, rule);
		if (finding != null) {
			findings.add(uniformPath.get(), finding);
		}
	}

	private IndexFinding createFinding(String uniformPath, int lineNumber, String message,
			String rule) {
		TokenElementInfo tokenElement = uniformPathToElement.get(uniformPath);
		if (tokenElement == null) {
			LOGGER.error("No token element found in SwiftLint working set for path: " + uniformPath);
			LOGGER.info("SwiftLint working set was: " + uniformPathToElement.keySet());
			LOGGER.error("Skipping finding '" + message + "' in line " + lineNumber + " for rule '" + rule + "'");
			return null;
		}
		// Building the converter needs the whole file text, so it happens once per path and is
		// reused for later findings.
		LineOffsetConverter converter = uniformPathToConverter.computeIfAbsent(uniformPath,
				path -> new LineOffsetConverter(tokenElement.getText()));
		int rawStartOffset = converter.getOffset(lineNumber);
		// The end offset is one before the next line's start, so the region covers exactly the
		// reported line.
		int rawEndOffset = converter.getOffset(lineNumber + 1) - 1;

		TextRegionLocation textRegionLocation = new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset,
				lineNumber, lineNumber);
		return new IndexFinding(rule, FINDING_CATEGORY, message, textRegionLocation);
	}

}
