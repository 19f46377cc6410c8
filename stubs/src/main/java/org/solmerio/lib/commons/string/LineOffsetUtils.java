// Stand-in for the host engine's org.solmerio.lib.commons.string.LineOffsetUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Static helpers for converting between offsets and lines. */
public class LineOffsetUtils {

	/** Returns the lines of the offset region (from the line of its start to the line of its end). */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}
