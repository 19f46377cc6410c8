// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.MetricNames (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

/** The names of metrics the engine computes itself. */
public enum MetricNames {

	/** The number of findings. */
	FINDINGS_COUNT("Findings"),

	/** The findings per thousand lines of code. */
	FINDINGS_DENSITY("Findings Density"),

	/** The number of red findings. */
	FINDINGS_COUNT_RED("Red Findings"),

	/** The number of yellow findings. */
	FINDINGS_COUNT_YELLOW("Yellow Findings"),

	/** The red findings per thousand lines of code. */
	FINDINGS_DENSITY_RED("Red Findings Density"),

	/** The yellow findings per thousand lines of code. */
	FINDINGS_DENSITY_YELLOW("Yellow Findings Density");

	/** The name of the metric. */
	private final String name;

	MetricNames(String name) {
		this.name = name;
	}

	/** Returns the name of the metric. */
	public String getName() {
		return name;
	}
}
