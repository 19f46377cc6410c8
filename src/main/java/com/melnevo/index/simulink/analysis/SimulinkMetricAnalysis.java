package com.melnevo.index.simulink.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Describes a {@link SimulinkMetricAnalysisBase}: the metric it computes per model and how the metric shows up in the
 * analysis profile and the metric schema.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimulinkMetricAnalysis {

	/** The readable name of the metric (also the name of its option group). */
	String name();

	/** The description of the metric. */
	String description();

	/** The id of the metric in the metric schema and its partition in the metrics index, e.g. "#loops". */
	String internalName();

	/** The properties of the metric. */
	EMetricProperty[] metricProperties() default {};

	/** The quality indicator the metric belongs to. */
	String qualityIndicator();

	/** How the values of several models are aggregated. */
	MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;
}
