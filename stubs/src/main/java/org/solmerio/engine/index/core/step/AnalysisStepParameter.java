// Stand-in for the host engine's org.solmerio.engine.index.core.step.AnalysisStepParameter (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/** Helpers for the parameters of analysis steps. */
public class AnalysisStepParameter {

	/** Builds the value of a pair parameter (as {@link TriggerBuilder#addPairListStepParameter} writes each pair). */
	public static String buildParameterPair(String first, String second) {
		return first + TriggerBuilder.PAIR_SEPARATOR + second;
	}
}
