// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.trend;

/** The value of a spec item trend at a point in time. */
public class SpecItemTrendItem {

	/** The number of spec items. */
	public final int specItemCount;

	/** The number of test references of the spec items. */
	public final long testReferencesCount;

	/** The number of spec items with at least one test reference. */
	public final int testedItemsCount;

	/** Constructor. */
	public SpecItemTrendItem(int specItemCount, long testReferencesCount, int testedItemsCount) {
		this.specItemCount = specItemCount;
		this.testReferencesCount = testReferencesCount;
		this.testedItemsCount = testedItemsCount;
	}
}
