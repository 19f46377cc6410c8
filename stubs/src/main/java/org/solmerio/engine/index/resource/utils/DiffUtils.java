// Stand-in for the host engine's org.solmerio.engine.index.resource.utils.DiffUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.utils;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Compares regions of two versions of a token element. */
public class DiffUtils {

	private DiffUtils() {
		// static helpers only
	}

	/**
	 * Returns whether the text of the region (a location in the new element) differs from the text of the matching
	 * region of the old element, or the region has no match there.
	 */
	public static boolean isChanged(TextRegionLocation newLocation, TokenElementInfo oldElement,
			TokenElementInfo newElement) throws DiffComputationException {
		String newText = newElement.getText();
		String oldText = oldElement.getText();
		TextRegionLocation oldLocation = new LocationAdjuster(newText, oldText).adjustLocation(newLocation);
		if (oldLocation == null) {
			return true;
		}
		return !getRegionText(newText, newLocation).equals(getRegionText(oldText, oldLocation));
	}

	/** Returns the text of the region (raw offsets, end inclusive). */
	private static String getRegionText(String text, TextRegionLocation location) throws DiffComputationException {
		int start = location.getRawStartOffset();
		int end = location.getRawEndOffset() + 1;
		if (start < 0 || end > text.length() || end < start) {
			throw new DiffComputationException("Invalid region " + location + " for a text of length " + text.length());
		}
		return text.substring(start, end);
	}

	/** Thrown if the difference of two regions cannot be computed. */
	public static class DiffComputationException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public DiffComputationException(String message) {
			super(message);
		}
	}
}
