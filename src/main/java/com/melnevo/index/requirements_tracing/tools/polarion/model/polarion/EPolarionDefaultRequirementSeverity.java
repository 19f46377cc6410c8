package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.ws.TrackerWebService_types.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * The default requirement severities known to Melnevo.
 */
public enum EPolarionDefaultRequirementSeverity {
	/** The requirement must be fulfilled. */
	MUST_HAVE("Must have"),
	/** The requirement should be fulfilled, but this is only recommended. */
	SHOULD_HAVE("Should have"),
	/** The requirement is a weak one. */
	NICE_TO_HAVE("Nice to have"),
	/** Indicates that this should NOT be a required feature in the release. */
	WILL_NOT_HAVE("Will not have"),

	/** Indicates that no known severity has been set in the Polarion project. */
	NONE("");

	/** Readable name of the severity. */
	private final String readableName;

	EPolarionDefaultRequirementSeverity(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Looks for a matching static enum in this class, based on its name. Null checks are performed so the method will
	 * work safely in case Polarion default severity has not been set. If the severity does not match any enumeration in
	 * the {@link EPolarionDefaultRequirementSeverity} class, {@link EPolarionDefaultRequirementSeverity#NONE} is
	 * returned.
	 */
	public static EPolarionDefaultRequirementSeverity resolve(EnumOptionId severityId) {

		// A missing option or an option without an ID both map to NONE rather than throwing.
		if (severityId == null || severityId.getId() == null) {
			return NONE;
		}

		// Matching uses the upper-cased option ID against constant names, so IDs like "must_have"
		// map to MUST_HAVE. An ID such as "must have" fails and gives NONE.
		EPolarionDefaultRequirementSeverity severity = EnumUtils.valueOf(EPolarionDefaultRequirementSeverity.class,
				severityId.getId().toUpperCase());
		if (severity != null) {
			return severity;
		}
		return NONE;
	}

	/** Returns the readableName. */
	@Override
	public String toString() {
		// NONE prints as the empty string, unlike the other constants, which print their readable
		// names.
		return readableName;
	}

}
