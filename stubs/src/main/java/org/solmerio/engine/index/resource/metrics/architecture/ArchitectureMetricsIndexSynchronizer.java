// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.architecture;

/** Stand-in for the engine's ArchitectureMetricsIndexSynchronizer. */
public class ArchitectureMetricsIndexSynchronizer {
}
