// Stand-in for the host engine's org.solmerio.engine.index.shared.MetricDirectoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** The metric values of one directory or file (a node of the metric tree), stored per uniform path. */
public class MetricDirectoryEntry {
}
