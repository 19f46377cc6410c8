// Stand-in for the host engine's org.solmerio.engine.commons.architecture.EFindingCreationType (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.architecture;

/** Stand-in for the engine's EFindingCreationType. */
public enum EFindingCreationType {

	/** No findings. */
	NONE,

	/** Findings for policy and constraint violations. */
	VIOLATIONS,

	/** Violations orphans. */
	VIOLATIONS_ORPHANS;
}
