// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.Collections;
import java.util.List;

/** A trend of the number of objects that match the query. */
public class CountBasedTrendCollector implements ITrendCollector<Double> {

	@Override
	public List<String> getRequiredColumns() {
		return Collections.emptyList();
	}

	@Override
	public Double collect(List<List<String>> matchingObjectsValues) {
		return (double) matchingObjectsValues.size();
	}
}
