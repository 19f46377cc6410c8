// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.MetricSchemaProxy (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

/** Stand-in for the engine's MetricSchemaProxy. */
public class MetricSchemaProxy {
}
