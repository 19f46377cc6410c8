// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricSchemaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

/** Stand-in for the engine's MetricSchemaIndex. */
public class MetricSchemaIndex {
}
