package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;

import java.util.Collection;
import java.util.EnumSet;
import java.util.stream.Collectors;

/**
 * Configuration options of the taint analysis, each marked with whether it influences the local taint graph
 * generation and/or the global taint flow generation.
 **/
public enum ETaintAnalysisOptions {

	/** Whether side effects on unused fields are supported. */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(true, false),

	/** If the local analysis aborts, should we store the partial taint graph for later investigation? */
	STORE_PARTIAL_GRAPH_ON_ABORT(true, false),

	/** If an unknown method call with a tainted parameter is encountered, assume that it clears the taint. */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(false, true),

	/** Whether calls to the SAP library are ignored. */
	IGNORE_CALLS_TO_SAP_LIBRARY(true, false),

	/** Should we mark all parameters of RFC-enabled function modules as taint source? */
	TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(true, false),

	/** Should we mark all exporting parameters of RFC-enabled function modules as taint source? */
	TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(true, false);

	/**
	 * Indicates whether this option influences the local part of the analysis, i.e. the part that produces the taint
	 * graphs for each method.
	 */
	private final boolean influencesLocalGraphGeneration;

	/**
	 * Indicates whether this option influences the global part of the analysis, i.e. the part that connects the methods
	 * and produces the actual taint flows.
	 */
	private final boolean influencesGlobalFlowGeneration;

	/**
	 * Creates a new enum value.
	 *
	 * @param influencesLocalGraphGeneration
	 *            Indicates whether this option influences the local part of the analysis, i.e. the part that produces
	 *            the taint graphs for each method.
	 * @param influencesGlobalFlowGeneration
	 *            Indicates whether this option influences the global part of the analysis, i.e. the part that connects
	 *            the methods and produces the actual taint flows.
	 */
	ETaintAnalysisOptions(boolean influencesLocalGraphGeneration, boolean influencesGlobalFlowGeneration) {
		// The first flag selects options for MethodTaintGraphGenerationAnalysisRunner and the
		// second selects options for TaintAnalysisRunner. An option may set both flags.
		this.influencesLocalGraphGeneration = influencesLocalGraphGeneration;
		this.influencesGlobalFlowGeneration = influencesGlobalFlowGeneration;
	}

	/**
	 * Returns those of the enabled options that influence the given analysis class
	 * ({@link MethodTaintGraphGenerationAnalysisRunner} or {@link TaintAnalysisRunner}); for any other class the
	 * result is empty.
	 */
	public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> analysisClass,
			Collection<ETaintAnalysisOptions> enabledOptions) {
		// The result is a fresh set, so changing it leaves enabledOptions untouched.
		EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);
		// The class must match exactly, so a subclass of either runner falls through and gets an
		// empty set.
		if (analysisClass.equals(MethodTaintGraphGenerationAnalysisRunner.class)) {
			options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesLocalGraphGeneration)
					.collect(Collectors.toSet()));
		} else if (analysisClass.equals(TaintAnalysisRunner.class)) {
			options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesGlobalFlowGeneration)
					.collect(Collectors.toSet()));
		}
		// Enabled options that affect neither part of the analysis never appear in the result for
		// either runner.
		return options;
	}

}
