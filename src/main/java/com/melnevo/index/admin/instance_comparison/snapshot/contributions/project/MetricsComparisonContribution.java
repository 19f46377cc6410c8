/*
 * Pairs a metric schema with one entry of metric values and yields one comparison value per schema
 * position. Each value is keyed by the metric name from the schema and holds the entry value as
 * text. A value that cannot be read shows a placeholder instead of being left out, so both
 * instances report the same keys for the same schema.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Project comparison contribution for metric values.
 */
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String SCHEMA_PROPERTY = "schema";
	private static final String ENTRY_PROPERTY = "entry";

	@JsonProperty(SCHEMA_PROPERTY)
	private final MetricDirectorySchema schema;
	@JsonProperty(ENTRY_PROPERTY)
	private final MetricDirectoryEntry entry;

	/** Constructor. */
	@JsonCreator
	public MetricsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project, @JsonProperty(SCHEMA_PROPERTY) MetricDirectorySchema schema,
			@JsonProperty(ENTRY_PROPERTY) MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	/**
	 * Returns metric identifier -> value as a map with string values. If the value
	 * cannot be found, the entry will still be there but have a value of "&lt;not
	 * found&gt;".
	 */
	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		Map<String, StringInstanceComparisonValue> result = new HashMap<>();
		// The schema drives the loop, so every schema metric gets a key even when the entry is
		// shorter or missing.
		for (int i = 0; i < schema.size(); i++) {
			// The placeholder stays when the entry is null, when its value array is null or too
			// short, or when the value itself is null. For example, a schema of 3 with an entry of
			// 2 values gives the third metric "<not found>".
			String value = "<not found>";

			if (entry != null) {
				Object[] entryValues = entry.getValues();
				if (entryValues != null && i < entryValues.length) {
					// The array length is checked before getValue(i) is called.
					Object entryValue = entry.getValue(i);
					value = Optional.ofNullable(entryValue).map(String::valueOf).orElse("<not found>");
				}
			}

			// If two positions share a name, the later one overwrites the earlier in the map.
			String key = schema.getEntry(i).getName();
			result.put(key, new StringInstanceComparisonValue(key, value));
		}
		return result;
	}

}
