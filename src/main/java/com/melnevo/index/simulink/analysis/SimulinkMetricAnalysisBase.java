package com.melnevo.index.simulink.analysis;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of the analyses computing one metric value per Simulink model. Subclasses are annotated with
 * {@link SimulinkMetricAnalysis} and have a constructor without parameters.
 */
public abstract class SimulinkMetricAnalysisBase {

	/** Returns the value of the metric for the model. */
	public abstract Double calculateMetricValue(SimulinkModel model);

	/** Returns the annotation of the analysis class; fails if the class has none. */
	public static SimulinkMetricAnalysis getAnnotation(Class<? extends SimulinkMetricAnalysisBase> analysisClass) {
		// Only annotations present at runtime are found, so this relies on the RUNTIME retention
		// of SimulinkMetricAnalysis. The annotation is not @Inherited, so a subclass of an
		// annotated analysis must carry its own.
		SimulinkMetricAnalysis annotation = analysisClass.getAnnotation(SimulinkMetricAnalysis.class);
		if (annotation == null) {
			throw new IllegalArgumentException(
					analysisClass.getName() + " lacks the @" + SimulinkMetricAnalysis.class.getSimpleName() + " annotation");
		}
		return annotation;
	}
}
