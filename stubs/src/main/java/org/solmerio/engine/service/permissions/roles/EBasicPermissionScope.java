// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.EBasicPermissionScope (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

/** Stand-in for the engine's EBasicPermissionScope. */
public enum EBasicPermissionScope {

	/** Analysis profiles. */
	ANALYSIS_PROFILES,

	/** Metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS;
}
