// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.EGlobalPermission (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

/** Stand-in for the engine's EGlobalPermission. */
public enum EGlobalPermission {

	/** Create analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Create external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/** Create groups. */
	CREATE_GROUPS,

	/** Create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Create quality reports. */
	CREATE_QUALITY_REPORTS,

	/** Create users. */
	CREATE_USERS;
}
