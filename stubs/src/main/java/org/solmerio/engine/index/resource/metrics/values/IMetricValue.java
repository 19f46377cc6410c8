// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.values.IMetricValue (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.values;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** A value of a metric (number, assessment, ...) together with the schema entry of its metric; it may be missing. */
public interface IMetricValue<T> {

	/** Returns the schema entry of the metric. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the value, or {@code null} if it is missing. */
	T getOrNull();

	/** Returns the value in a form that can be parsed back, or the given text if it is missing. */
	String toParseableString(String missingValueText);

	/** Returns the value formatted for display, or the given text if it is missing. */
	String toDisplayText(String missingValueText);
}
