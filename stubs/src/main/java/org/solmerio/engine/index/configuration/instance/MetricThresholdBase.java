// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** What all kinds of metric thresholds (configured or evaluated) have: a display name and the sub path they apply to. */
public interface MetricThresholdBase {

	/** Returns the name shown for the threshold's metric. */
	String getDisplayName();

	/** Returns the sub path the threshold applies to (empty or {@code null} for all paths). */
	String getSubPath();
}
