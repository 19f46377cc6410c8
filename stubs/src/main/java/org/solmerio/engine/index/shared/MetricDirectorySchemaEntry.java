// Stand-in for the host engine's org.solmerio.engine.index.shared.MetricDirectorySchemaEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The description of a metric in the metric directory: name, description, aggregation, value type and properties. */
public class MetricDirectorySchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How values of sub-elements are aggregated. */
	public enum EAggregation {

		/** Values are not aggregated. */
		NONE,

		/** Values are summed up. */
		SUM,

		/** The maximum is taken. */
		MAX
	}

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The aggregation. */
	private final EAggregation aggregation;

	/** The value type. */
	private final EMetricValueType valueType;

	/** The properties. */
	private final Set<EMetricProperty> properties;

	/** Creates the entry. */
	public MetricDirectorySchemaEntry(String name, String description, EAggregation aggregation,
			EMetricValueType valueType, Set<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		this.properties = properties.isEmpty() ? EnumSet.noneOf(EMetricProperty.class) : EnumSet.copyOf(properties);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns the value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns (a copy of) the properties. */
	public EnumSet<EMetricProperty> getProperties() {
		return EnumSet.copyOf(properties);
	}
}
