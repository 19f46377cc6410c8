// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The state of one keyed object as a query sees it: for each queried column the values the object had over time
 * (timestamp to value; {@code null} where the column has no entry).
 */
public class TimedShallowObjectState {

	/** The id of the object. */
	private final String id;

	/** Per column the values over time, or {@code null}. */
	private final SortedMap<Long, String>[] valuesOverTime;

	/** Creates the state of an object with the number of columns, all empty. */
	@SuppressWarnings("unchecked")
	public TimedShallowObjectState(String id, int numberOfColumns) {
		this.id = id;
		this.valuesOverTime = new SortedMap[numberOfColumns];
	}

	/** Returns the id of the object. */
	public String getId() {
		return id;
	}

	/** Returns per column the values over time ({@code null} for a column without entry). */
	public SortedMap<Long, String>[] getValuesOverTime() {
		return valuesOverTime;
	}

	/** Inserts the value the column has from the timestamp on. */
	public void insert(int column, Long timestamp, String value) {
		if (valuesOverTime[column] == null) {
			valuesOverTime[column] = new TreeMap<>();
		}
		valuesOverTime[column].put(timestamp, value);
	}

	/** Inserts all values over time of a column ({@code null} inserts nothing). */
	public void insertValues(int column, SortedMap<Long, String> values) {
		if (values == null) {
			return;
		}
		values.forEach((timestamp, value) -> insert(column, timestamp, value));
	}
}
