package com.melnevo.index.simulink.analysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link SimulinkFindingAnalysisBase}: the finding it creates and how the finding shows up in the analysis
 * profile.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimulinkFindingAnalysis {

	/** The name of the finding (the finding group of the created findings). */
	String name();

	/** The description of the finding. */
	String description();

	/** The analysis group the finding is shown in. */
	String group();

	/** The quality indicator the finding belongs to. */
	String qualityIndicator();

	/** The default enablement of the finding. */
	EFindingEnablement enablement() default EFindingEnablement.AUTO;
}
