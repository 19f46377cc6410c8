// Stand-in for the host engine's org.solmerio.engine.index.util.HistoryUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

/** Stand-in for the engine's HistoryUtils. */
public class HistoryUtils {
}
