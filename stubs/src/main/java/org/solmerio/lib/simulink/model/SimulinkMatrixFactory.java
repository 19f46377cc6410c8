// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkMatrixFactory (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.HashSet;
import java.util.Set;

/** Creates {@link SimulinkMatrix} objects from dimension texts and from MATLAB values. */
public class SimulinkMatrixFactory {

	private SimulinkMatrixFactory() {
		// static helpers only
	}

	/**
	 * Returns the matrix of a dimension text as Simulink writes it ("3", "[2 3]", "[2,3]"); an empty text is the
	 * default (scalar), "-1" or an unknown text (e.g. a variable) an unknown dimension.
	 */
	public static SimulinkMatrix createMatrixFromDimensions(String dimensions) {
		if (dimensions == null || dimensions.isBlank()) {
			return new SimulinkMatrix(1, 1);
		}
		String[] parts = dimensions.trim().replaceAll("^\\[|\\]$", "").trim().split("[\\s,;]+");
		try {
			if (parts.length == 1) {
				int length = Integer.parseInt(parts[0]);
				return length == -1 ? new SimulinkMatrix(-1, -1) : normalize(length, -1);
			}
			if (parts.length == 2) {
				return normalize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
			}
		} catch (NumberFormatException e) {
			// not a literal dimension
		}
		return new SimulinkMatrix(-1, -1);
	}

	/**
	 * Returns the matrices of MATLAB values given literally ("5", "[1 2 3]", "[1;2]", "[1 2; 3 4]"); values that are
	 * not literals (e.g. variables) are left out. A row vector is 1-D if vectorAs1D.
	 */
	public static Set<SimulinkMatrix> createMatrixFromValues(Set<String> values, boolean vectorAs1D) {
		Set<SimulinkMatrix> matrices = new HashSet<>();
		for (String value : values) {
			if (value == null || value.isBlank()) {
				continue;
			}
			String text = value.trim();
			boolean bracketed = text.startsWith("[") && text.endsWith("]");
			if (bracketed) {
				text = text.substring(1, text.length() - 1).trim();
			}
			String[] rows = text.split(";");
			int columns = -1;
			boolean literal = true;
			for (String row : rows) {
				String[] cells = row.trim().split("[\\s,]+");
				for (String cell : cells) {
					literal &= cell.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|true|false");
				}
				if (columns != -1 && columns != cells.length) {
					literal = false;
				}
				columns = cells.length;
			}
			if (!literal) {
				continue;
			}
			if (rows.length == 1 && vectorAs1D) {
				matrices.add(normalize(columns, -1));
			} else {
				matrices.add(normalize(rows.length, columns));
			}
		}
		return matrices;
	}

	private static SimulinkMatrix normalize(int rows, int columns) {
		if (rows == 1 && (columns == 1 || columns == -1)) {
			return new SimulinkMatrix(1, 1);
		}
		return new SimulinkMatrix(rows, columns);
	}
}
