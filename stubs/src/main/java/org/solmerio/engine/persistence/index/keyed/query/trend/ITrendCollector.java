// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

/**
 * Computes the value of a trend at a point in time from the objects that match the query then.
 *
 * @param <T>
 *            the type of the values of the trend.
 */
public interface ITrendCollector<T> {

	/** Returns the columns whose values the collector needs (besides those of the query). */
	List<String> getRequiredColumns();

	/**
	 * Returns the value of the trend for the matching objects, each given by its values (possibly {@code null}) of the
	 * {@link #getRequiredColumns() required columns}, in their order.
	 */
	T collect(List<List<String>> matchingObjectsValues);
}
