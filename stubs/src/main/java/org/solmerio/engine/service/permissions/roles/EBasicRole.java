// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.EBasicRole (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

/** Stand-in for the engine's EBasicRole. */
public enum EBasicRole {

	/** Viewer. */
	VIEWER;
}
