package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.ws.TrackerWebService_types.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * The default requirement resolutions known to Melnevo.
 */
public enum EPolarionDefaultRequirementResolution {
	/** Indicates that this Requirement has been obsolete. */
	OBSOLETE("Obsolete"),
	/** Indicates that this is a duplicate Requirement to another requirement. */
	DUPLICATE("Duplicate"),
	/** Indicates that this is an "invalid" requirement. */
	INVALID("Invalid"),
	/** Indicates that this requirement is deferred to a later release. */
	LATER("Later"),

	/** Indicates that no known resolution has been set. */
	NONE("");

	/** Readable name of the resolution. */
	private final String readableName;

	EPolarionDefaultRequirementResolution(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Looks for a matching static enum in this class, based on its name. Null checks are performed so the method will
	 * work safely in case the Polarion resolution has not been set. If the resolution does not match any enumeration in
	 * the {@link EPolarionDefaultRequirementResolution} class, {@link EPolarionDefaultRequirementResolution#NONE} is
	 * returned.
	 */
	public static EPolarionDefaultRequirementResolution resolve(EnumOptionId resolutionId) {

		// A missing option or an option without an ID both map to NONE rather than throwing.
		if (resolutionId == null || resolutionId.getId() == null) {
			return NONE;
		}

		// Matching uses the upper-cased option ID against constant names, so "later" maps to
		// LATER. IDs with spaces or other characters fall through to NONE.
		EPolarionDefaultRequirementResolution resolution = EnumUtils.valueOf(EPolarionDefaultRequirementResolution.class,
				resolutionId.getId().toUpperCase());
		if (resolution != null) {
			return resolution;
		}
		return NONE;
	}

	/** Returns the readableName. */
	@Override
	public String toString() {
		// NONE prints as the empty string.
		return readableName;
	}

}
