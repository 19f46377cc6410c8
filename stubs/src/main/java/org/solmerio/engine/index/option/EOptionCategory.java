// Stand-in for the host engine's org.solmerio.engine.index.option.EOptionCategory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

/** Stand-in for the engine's EOptionCategory. */
public enum EOptionCategory {

	/** Backup. */
	BACKUP,

	/** Code review. */
	CODE_REVIEW,

	/** Git. */
	GIT,

	/** Limits. */
	LIMITS,

	/** Sap. */
	SAP,

	/** Simulink. */
	SIMULINK,

	/** Thresholds. */
	THRESHOLDS,

	/** Usage data reporting. */
	USAGE_DATA_REPORTING;
}
