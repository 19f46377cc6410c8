package com.melnevo.index.tracking;

import com.google.common.annotations.VisibleForTesting;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides methods for normalizing finding messages.
 */
public class FindingDeltaUtils {

	/**
	 * Returns a normalized version of a finding's message.
	 * 
	 * Normalization filters all non-alphabetical characters from the message and converts it to lower case.
	 * 
	 * Messages of architecture and review findings, as well as of externally uploaded non-Simulink findings with a
	 * file-level location, are returned unchanged. For non-external Simulink findings, parts enclosed in backticks are
	 * kept as they are.
	 */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();

		// A missing message normalizes to the empty string rather than failing.
		if (message == null) {
			return "";
		}

		if (shouldSkipMessageNormalization(finding)) {
			return message;
		}

		if (shouldNormalizeNonCodeMessagePart(finding)) {
			// Uses the message read above; getMessage is called again here.
			return normalizeNonCodeMessagePart(finding.getMessage());
		}

		return normalizeMessagePart(message);
	}

	/**
	 * Normalizes a message part by removing all non-alphabetical characters and converting to lower case.
	 */
	private static String normalizeMessagePart(String messagePart) {
		// Removes digits, spaces and non-ASCII letters too, so "Line 12 is too long" becomes
		// "lineistoolong".
		return messagePart.replaceAll("[^a-zA-Z]+", "").toLowerCase();
	}

	/**
	 * Returns whether only the parts of a finding's message outside of backtick-enclosed code should be normalized.
	 * This is the case for Simulink findings that are not from an external upload.
	 */
	private static boolean shouldNormalizeNonCodeMessagePart(IndexFinding finding) {
		return isSimulinkFinding(finding) && !isFromExternalUpload(finding);
	}

	/**
	 * Normalizes the parts of the message outside of backtick-enclosed sections by removing all non-alphabetical
	 * characters and converting to lower case. Backtick-enclosed sections, including their backticks, are kept
	 * unchanged. If an opening backtick sequence has no closing sequence, the message is returned unchanged.
	 */
	@VisibleForTesting
	static String normalizeNonCodeMessagePart(String message) {
		StringBuilder builder = new StringBuilder();
		int currentIndex = 0;
		int nextBacktickIndex;

		// Scans left to right; each iteration normalizes the text before the next backtick run and
		// copies the enclosed code verbatim.
		while ((nextBacktickIndex = message.indexOf('`', currentIndex)) != -1) {
			builder.append(normalizeMessagePart(message.substring(currentIndex, nextBacktickIndex)));

			// A run of N backticks is closed only by another run of N backticks, so "``a`b``"
			// keeps "a`b" as code.
			int numberOfOpeningBackticks = countConsecutiveCharsFrom(message, nextBacktickIndex, '`');
			// The search begins after the opening run so the opening run cannot match itself.
			int indexOfClosingSequence = message.indexOf(StringUtils.fillString(numberOfOpeningBackticks, '`'),
				nextBacktickIndex
						+ numberOfOpeningBackticks);

			// If there is no closing sequence, we don't want to normalize backticks.
			if (indexOfClosingSequence == -1) {
				// Returns the whole original message, including any already normalized text before
				// it, not a partial result.
				return message;
			}

			// Moves past the closing run; the copied range spans from the opening backtick through
			// the closing one. For "x`y`z", code "`y`" is copied and "z" comes next.
			currentIndex = indexOfClosingSequence + numberOfOpeningBackticks;
			builder.append(message, nextBacktickIndex, currentIndex);
		}

		// Normalizes the text after the last code section, or the whole message when it has no
		// backticks.
		builder.append(normalizeMessagePart(message.substring(currentIndex)));

		return builder.toString();
	}

	/**
	 * Counts the number of consecutive occurrences of the given character starting from a given index.
	 */
	private static int countConsecutiveCharsFrom(String input, int from, char matchingChar) {
		if (from >= input.length()) {
			return 0;
		}
		for (int i = from; i < input.length(); i++) {
			if (input.charAt(i) != matchingChar) {
				return i - from;
			}
		}
		// Reached when the run extends to the end of the string.
		return input.length() - from;
	}

	private static boolean shouldSkipMessageNormalization(IndexFinding finding) {
		return isArchitectureFinding(finding)
				|| isReviewFinding(finding)
				|| !isSimulinkFinding(finding) && isFromExternalUpload(finding) && hasFileLevelLocation(finding);
	}

	private static boolean isArchitectureFinding(IndexFinding finding) {
		return finding.getGroupName().equals("Architecture Conformance");
	}

	private static boolean isReviewFinding(IndexFinding finding) {
		return finding.getGroupName().equals("Code review");
	}

	private static boolean isSimulinkFinding(IndexFinding finding) {
		return finding.getLocation() instanceof QualifiedNameLocation;
	}

	private static boolean isFromExternalUpload(IndexFinding finding) {
		// Any finding that is not real-time counts as externally uploaded.
		return !finding.isRealTime();
	}

	private static boolean hasFileLevelLocation(IndexFinding finding) {
		ElementLocation location = finding.getLocation();
		// Any location that is neither a text region nor a qualified name counts as file-level.
		return !(location instanceof TextRegionLocation) && !(location instanceof QualifiedNameLocation);
	}
}
