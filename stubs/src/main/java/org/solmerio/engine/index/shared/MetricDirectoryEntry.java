// Stand-in for the host engine's org.solmerio.engine.index.shared.MetricDirectoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * The metric values of one directory or file (a node of the metric tree), stored per uniform path: its own values (in
 * the order of the {@link MetricDirectorySchema}) and the values of its children, by child name.
 */
public class MetricDirectoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the node. */
	private final String uniformPath;

	/** The values of the node. */
	private Object[] values;

	/** The values of the children, by child name. */
	private final Map<String, Object[]> childMetrics = new LinkedHashMap<>();

	/** Creates the entry with {@code size} values, all unset. */
	public MetricDirectoryEntry(String uniformPath, int size) {
		this(uniformPath, new Object[size]);
	}

	/** Creates the entry with the default values of the schema's metrics. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		this(uniformPath, new Object[schema.size()]);
		for (int i = 0; i < schema.size(); i++) {
			values[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
	}

	/** Creates the entry with the given values. */
	public MetricDirectoryEntry(String uniformPath, Object[] values) {
		this.uniformPath = uniformPath;
		this.values = values;
	}

	/** Returns the uniform path of the node. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values of the node. */
	public Object[] getValues() {
		return values;
	}

	/** Returns the value at the position. */
	public Object getValue(int position) {
		return values[position];
	}

	/** Sets the values of the node. */
	public void setValues(Object[] values) {
		this.values = values;
	}

	/** Sets the value at the position. */
	public void setValue(int position, Object value) {
		values[position] = value;
	}

	/** Returns the values of the children, by child name. */
	public Map<String, Object[]> getChildMetricsMap() {
		return childMetrics;
	}

	/** Sets the values of the child with the name. */
	public void setChildMetrics(String childName, Object[] childValues) {
		childMetrics.put(childName, childValues);
	}

	/** Adds the child (its name is the last segment of its uniform path), or replaces its values. */
	public void insertOrUpdateChild(MetricDirectoryEntry child) {
		childMetrics.put(StringUtils.getLastPart(child.getUniformPath(), '/'), child.getValues());
	}

	/** Removes the child with the name. */
	public void removeChild(String childName) {
		childMetrics.remove(childName);
	}

	/** Returns whether the node has children. */
	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}
}
