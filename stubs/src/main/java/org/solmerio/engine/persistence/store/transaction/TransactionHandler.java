// Stand-in for the host engine's org.solmerio.engine.persistence.store.transaction.TransactionHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.transaction;

/** Stand-in for the engine's TransactionHandler. */
public class TransactionHandler {
}
