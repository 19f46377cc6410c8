// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkMatrix (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

/**
 * The dimensions of a signal: rows and columns, -1 where a dimension is absent. A 1-D vector of n elements is (n, -1),
 * a scalar (1, 1), an unknown (inherited) dimension (-1, -1).
 */
public class SimulinkMatrix {

	/** The number of rows, -1 if absent. */
	private final long rows;

	/** The number of columns, -1 if absent. */
	private final long columns;

	/** Constructor. */
	public SimulinkMatrix(long rows, long columns) {
		this.rows = rows;
		this.columns = columns;
	}

	/** Returns the number of rows, -1 if absent. */
	public long getNumberOfRows() {
		return rows;
	}

	/** Returns the number of columns, -1 if absent. */
	public long getNumberOfColumns() {
		return columns;
	}

	/** Returns whether the signal has one element. */
	public boolean isScalar() {
		return rows == 1 && (columns == 1 || columns == -1) || rows == -1 && columns == 1;
	}

	/** Returns whether the signal can be expanded to the other's dimensions (a scalar expands to any). */
	public boolean expandableTo(SimulinkMatrix other) {
		return isScalar() || rows == other.rows && columns == other.columns
				|| getNumberOfElements() == other.getNumberOfElements() && (columns == -1 || other.columns == -1);
	}

	private long getNumberOfElements() {
		return Math.max(rows, 1) * Math.max(columns, 1);
	}

	/** Returns the dimensions as Simulink writes them: "n" for a 1-D vector or scalar, "[r c]" otherwise. */
	public String toDimensionFormat() {
		if (rows == -1 && columns == -1) {
			return "-1";
		}
		if (isScalar()) {
			return "1";
		}
		if (columns == -1) {
			return String.valueOf(rows);
		}
		return "[" + rows + " " + columns + "]";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SimulinkMatrix && ((SimulinkMatrix) other).rows == rows
				&& ((SimulinkMatrix) other).columns == columns;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(31 * rows + columns);
	}

	@Override
	public String toString() {
		return toDimensionFormat();
	}
}
