// Stand-in for the host engine's org.solmerio.engine.service.admin.ForceRollbackTrigger (not part of this program): only the members this program calls.
package org.solmerio.engine.service.admin;

/** Stand-in for the engine's ForceRollbackTrigger. */
public class ForceRollbackTrigger {
}
