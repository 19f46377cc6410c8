package com.melnevo.index.comments;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Helpers for the findings review comments are made of. */
public class FindingUtils {

	/** The category of structure findings (long methods, deep nesting, ...). */
	private static final String STRUCTURE_CATEGORY = "Structure";

	/** Returns whether the finding was added (first seen) in the commit. */
	public static boolean findingWasAddedInCommit(TrackedFinding finding, CommitDescriptor commit) {
		// A null commit never counts. Equals on the commit also gives false for a finding without
		// a birth commit.
		return commit != null && commit.equals(finding.getBirthCommit());
	}

	/** Returns the first line of the finding, 1 if its location is not a text region. */
	public static int getStartLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		return 1;
	}

	/** Returns the offsets of the finding in its file (the whole file, from 0, if its location is not a text region). */
	public static OffsetBasedRegion getFindingRegion(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			TextRegionLocation region = (TextRegionLocation) location;
			return new OffsetBasedRegion(region.getRawStartOffset(), region.getRawEndOffset());
		}
		// Integer.MAX_VALUE as the end stands for the rest of the file without knowing its length.
		return new OffsetBasedRegion(0, Integer.MAX_VALUE);
	}

	/** Returns whether the finding is a structure finding. */
	public static boolean isStructureFinding(TrackedFinding finding) {
		// Compared exactly; a null or differently cased category is not a structure finding.
		return STRUCTURE_CATEGORY.equals(finding.getCategoryName());
	}
}
