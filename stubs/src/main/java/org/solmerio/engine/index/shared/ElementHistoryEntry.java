// Stand-in for the host engine's org.solmerio.engine.index.shared.ElementHistoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's ElementHistoryEntry. */
public class ElementHistoryEntry {
}
