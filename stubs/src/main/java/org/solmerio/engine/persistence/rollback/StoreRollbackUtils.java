// Stand-in for the host engine's org.solmerio.engine.persistence.rollback.StoreRollbackUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.rollback;

/** Stand-in for the engine's StoreRollbackUtils. */
public class StoreRollbackUtils {
}
