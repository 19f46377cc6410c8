// Stand-in for the host engine's org.solmerio.engine.index.shared.MetricDirectorySchema (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Describes the metrics (their names and kinds) stored in the metric directory entries of a tree, in their order. */
public class MetricDirectorySchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The metrics, in the order of the values of the entries. */
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** Adds a metric (its values come after those of the metrics added before). */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		entries.add(entry);
	}

	/** Returns the metrics, in the order of the values. */
	public List<MetricDirectorySchemaEntry> getEntries() {
		return entries;
	}

	/** Returns the metric at the position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns the number of metrics. */
	public int size() {
		return entries.size();
	}

	/** Returns the position of the metric with the name, or -1 if there is none. */
	public int getValuePosition(String metricName) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().equals(metricName)) {
				return i;
			}
		}
		return -1;
	}
}
