// Stand-in for the host engine's org.solmerio.engine.index.repository.history.ElementHistoryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.history;

/** Stand-in for the engine's ElementHistoryIndex. */
public class ElementHistoryIndex {
}
