package com.melnevo.index.simulink.tracing;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the trace links in code generated from Simulink models. The generated code lists the abbreviations of the
 * model's systems (e.g. {@code '<S1>' : 'model/Controller'}) and marks the code of each block with a comment naming
 * the block by abbreviation (e.g. {@code /* Gain: '<S1>/Gain' *\/}).
 */
public class SimulinkTraceLinkUtils {

	/** Matches the definition of an abbreviation: the abbreviation and the system path. */
	private static final Pattern ABBREVIATION_DEFINITION = Pattern.compile("'(<[^'>]+>)'\\s*:\\s*'([^']+)'");

	/** Matches a trace link in a comment: the abbreviation and the rest of the block path. */
	private static final Pattern TRACE_LINK = Pattern.compile("/[/*].*?'(<[^'>]+>)(/[^']*)'");

	private SimulinkTraceLinkUtils() {
		// static helpers only
	}

	/** Returns the abbreviations the text defines, with their system paths. */
	public static HashMap<String, String> parseAbbreviations(String text) {
		HashMap<String, String> abbreviations = new HashMap<>();
		Matcher matcher = ABBREVIATION_DEFINITION.matcher(text);
		while (matcher.find()) {
			// A later definition of the same abbreviation in the text replaces the earlier one.
			abbreviations.put(matcher.group(1), matcher.group(2));
		}
		return abbreviations;
	}

	/**
	 * Returns the qualified name of the block the code of each line (1-based) was generated from: a line with a trace
	 * link comment belongs to the linked block, the following lines up to the next trace link or blank line as well.
	 * Links with an unknown abbreviation are skipped.
	 */
	public static TreeMap<Integer, String> getTracedBlocksByLine(String text, Map<String, String> abbreviations) {
		TreeMap<Integer, String> blocksByLine = new TreeMap<>();
		String currentBlock = null;
		// Splits on \r\n, \n and \r alike. The limit -1 keeps trailing empty lines, so index i
		// stays line i + 1.
		String[] lines = text.split("\\r?\\n|\\r", -1);
		for (int i = 0; i < lines.length; i++) {
			Matcher matcher = TRACE_LINK.matcher(lines[i]);
			// Only the first trace link on a line counts.
			if (matcher.find()) {
				String systemPath = abbreviations.get(matcher.group(1));
				// An unknown abbreviation clears the current block, so the following lines are not
				// credited to the previous block.
				currentBlock = systemPath == null ? null : systemPath + matcher.group(2);
			} else if (lines[i].isBlank()) {
				// A blank line ends the block's code; a comment or code line without a link keeps
				// the current block.
				currentBlock = null;
			}
			if (currentBlock != null) {
				blocksByLine.put(i + 1, currentBlock);
			}
		}
		return blocksByLine;
	}
}
