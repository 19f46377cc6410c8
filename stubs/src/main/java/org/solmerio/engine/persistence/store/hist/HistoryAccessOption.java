// Stand-in for the host engine's org.solmerio.engine.persistence.store.hist.HistoryAccessOption (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.hist;

/** Stand-in for the engine's HistoryAccessOption. */
public class HistoryAccessOption {
}
