// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.MetricSchemaProxy (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSourceBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.Pair;

/** Collects the metrics of a project's code metric schema while the project is configured. */
public class MetricSchemaProxy {

	/** The metrics by id: their directory entry and source. */
	private final Map<String, Pair<MetricDirectorySchemaEntry, MetricSourceBase>> metrics = new LinkedHashMap<>();

	/** Adds the metric (replacing one of the same id). */
	public void addMetric(String id, MetricSourceBase source, String name, String description,
			EMetricValueType valueType, MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... properties) {
		EnumSet<EMetricProperty> propertySet = EnumSet.noneOf(EMetricProperty.class);
		propertySet.addAll(Arrays.asList(properties));
		metrics.put(id, new Pair<>(
				new MetricDirectorySchemaEntry(name, description, aggregation, valueType, propertySet), source));
	}

	/** Returns the source of a metric stored in the metric index. */
	public IndexMetricSource createMetricIndexSource(String metricId) {
		return new IndexMetricSource(metricId);
	}

	/** Returns the source of a metric that is the quotient of two metrics of the metric index. */
	public DivisionMetricSource createDivisionMetricSource(String dividendId, String divisorId,
			double valueForZeroDivisor) {
		return new DivisionMetricSource(dividendId, divisorId, valueForZeroDivisor);
	}

	/** Returns the metrics by id: their directory entry and source. */
	public Map<String, Pair<MetricDirectorySchemaEntry, MetricSourceBase>> getMetrics() {
		return metrics;
	}
}
