package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.alm.ws.client.types.tracker.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Defines work item severity as they are declared by default in a Polarion
 * instance.
 */
public enum EPolarionDefaultWorkItemSeverity {
	/** *Must have* */
	MUST_HAVE("Must have"),
	/** *Should have* */
	SHOULD_HAVE("Should have"),
	/** *Nice to have* */
	NICE_TO_HAVE("Nice to have"),
	/** *Will not have* */
	WILL_NOT_HAVE("Will not have"),
	/** *None* */
	NONE("");

	private final String readableName;

	private EPolarionDefaultWorkItemSeverity(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Resolves the specified {@link EnumOptionId} to an
	 * {@link EPolarionDefaultWorkItemSeverity}.
	 */
	public static EPolarionDefaultWorkItemSeverity resolve(EnumOptionId severityId) {
		// A missing option or an option without an id resolves to NONE rather than null, so
		// callers never need a null check.
		if (severityId == null || severityId.getId() == null) {
			return NONE;
		}
		// The id is upper-cased before the lookup; ids with spaces, such as "must have", do not
		// match the constant names, which use underscores, and end up as NONE.
		EPolarionDefaultWorkItemSeverity severity = EnumUtils.valueOf(EPolarionDefaultWorkItemSeverity.class,
				severityId.getId().toUpperCase());
		if (severity != null) {
			return severity;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return readableName;
	}
}
