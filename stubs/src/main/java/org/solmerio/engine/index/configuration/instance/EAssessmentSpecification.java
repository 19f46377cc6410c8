// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.EAssessmentSpecification (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** How the values of a metric are assessed against its yellow and red thresholds. */
public enum EAssessmentSpecification {

	/** Values above the yellow (red) threshold are yellow (red). */
	LOWER_IS_BETTER,

	/** Values below the yellow (red) threshold are yellow (red). */
	HIGHER_IS_BETTER
}
