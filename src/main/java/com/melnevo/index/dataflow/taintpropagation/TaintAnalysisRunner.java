package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;

/**
 * The global part of the taint analysis, which connects the method taint graphs of
 * {@link MethodTaintGraphGenerationAnalysisRunner} into taint flows. This program holds only its name, by which
 * {@link ETaintAnalysisOptions#filterOptionsFor(Class, java.util.Collection)} selects the options that influence the
 * global part; the global analysis itself is not part of this program.
 */
public final class TaintAnalysisRunner {

	/**
	 * No instances are created. Only the class itself is used, as the key that selects the
	 * options.
	 */
	private TaintAnalysisRunner() {
		// only used as the key of the global part of the taint analysis
	}
}
