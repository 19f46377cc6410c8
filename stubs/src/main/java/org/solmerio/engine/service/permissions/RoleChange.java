// Stand-in for the host engine's org.solmerio.engine.service.permissions.RoleChange (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

/** Stand-in for the engine's RoleChange. */
public class RoleChange {
}
