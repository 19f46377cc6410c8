// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendCollector (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.Arrays;
import java.util.List;

/**
 * A trend of the matching spec items, their test references (read from a column holding either their number or a
 * comma-separated list of them) and the spec items that have test references.
 */
public class SpecItemTrendCollector implements ITrendCollector<SpecItemTrendItem> {

	/** The column holding the test references. */
	private final String testReferencesColumn;

	/** Constructor. */
	public SpecItemTrendCollector(String testReferencesColumn) {
		this.testReferencesColumn = testReferencesColumn;
	}

	@Override
	public List<String> getRequiredColumns() {
		return List.of(testReferencesColumn);
	}

	@Override
	public SpecItemTrendItem collect(List<List<String>> matchingObjectsValues) {
		long testReferences = 0;
		int testedItems = 0;
		for (List<String> values : matchingObjectsValues) {
			long count = countReferences(values.get(0));
			testReferences += count;
			if (count > 0) {
				testedItems++;
			}
		}
		return new SpecItemTrendItem(matchingObjectsValues.size(), testReferences, testedItems);
	}

	/** Returns the number of references the value stands for. */
	private static long countReferences(String value) {
		if (value == null || value.isBlank()) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return Arrays.stream(value.split(",")).filter(reference -> !reference.isBlank()).count();
		}
	}
}
