// Stand-in for the host engine's org.solmerio.lib.commons.assessment.ETrafficLightColor (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.assessment;

/** Stand-in for the engine's ETrafficLightColor. */
public enum ETrafficLightColor {

	/** Severe problem. */
	RED,

	/** Problem. */
	YELLOW,

	/** No problem. */
	GREEN,

	/** Part of the baseline. */
	BASELINE,

	/** Not assessed. */
	UNKNOWN
}
