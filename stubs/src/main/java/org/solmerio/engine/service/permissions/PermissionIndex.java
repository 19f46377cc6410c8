// Stand-in for the host engine's org.solmerio.engine.service.permissions.PermissionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

/** Stand-in for the engine's PermissionIndex. */
public class PermissionIndex {
}
