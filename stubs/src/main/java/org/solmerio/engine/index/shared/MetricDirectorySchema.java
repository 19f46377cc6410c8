// Stand-in for the host engine's org.solmerio.engine.index.shared.MetricDirectorySchema (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Describes the metrics (their names and kinds) stored in the metric directory entries of a tree. */
public class MetricDirectorySchema {
}
