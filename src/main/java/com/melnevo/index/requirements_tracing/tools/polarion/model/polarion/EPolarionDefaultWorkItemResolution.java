package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.alm.ws.client.types.tracker.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Defines resolutions as they are declared by default in a Polarion instance.
 */
public enum EPolarionDefaultWorkItemResolution {
	/** *Obsolete* */
	OBSOLETE("Obsolete"),
	/** *Duplicate* */
	DUPLICATE("Duplicate"),
	/** *Invalid* */
	INVALID("Invalid"),
	/** *Later* */
	LATER("Later"),
	/** *None* */
	NONE("");

	private final String readableName;

	private EPolarionDefaultWorkItemResolution(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Resolves the specified {@link EnumOptionId} to an
	 * {@link EPolarionDefaultWorkItemResolution}.
	 */
	public static EPolarionDefaultWorkItemResolution resolve(EnumOptionId resolutionId) {
		// A missing option or an option without an id resolves to NONE rather than null, so
		// callers never need a null check.
		if (resolutionId == null || resolutionId.getId() == null) {
			return NONE;
		}
		// The id is upper-cased before the lookup, so "duplicate" and "Duplicate" both match the
		// constant DUPLICATE; an id that is not a constant name falls through to NONE.
		EPolarionDefaultWorkItemResolution resolution = EnumUtils.valueOf(EPolarionDefaultWorkItemResolution.class,
				resolutionId.getId().toUpperCase());
		if (resolution != null) {
			return resolution;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return readableName;
	}
}
