// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.trend;

/** Stand-in for the engine's SpecItemTrendItem. */
public class SpecItemTrendItem {
}
