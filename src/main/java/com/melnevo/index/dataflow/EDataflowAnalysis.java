package com.melnevo.index.dataflow;

import java.util.function.Supplier;

/** The dataflow analyses. */
public enum EDataflowAnalysis {

	/** Values written to variables that are never read (and unused variables and parameters). */
	DEAD_STORE(DeadStoreAnalysis::new),

	/** Dereferences of variables that may be null. */
	NULL_POINTER(NullPointerAnalysis::new),

	/** Divisions by a value that may be zero; only its enablement is configured, no step runs it. */
	DIVISION_BY_ZERO(null),

	/** Generation of the method taint graphs; its step creates the analysis with its own parameters. */
	TAINT_GRAPH_GENERATOR(null);

	/** Creates an instance of the analysis, or {@code null} if it is not created through this enum. */
	private final Supplier<IDataflowAnalysis> analysisFactory;

	/**
	 * A null factory marks an analysis that is not created through this enum.
	 */
	EDataflowAnalysis(Supplier<IDataflowAnalysis> analysisFactory) {
		this.analysisFactory = analysisFactory;
	}

	/** Returns a new instance of the analysis. */
	public IDataflowAnalysis createAnalysis() {
		if (analysisFactory == null) {
			// Thrown for DIVISION_BY_ZERO and TAINT_GRAPH_GENERATOR.
			throw new UnsupportedOperationException("The analysis " + this + " is not created through its type");
		}
		// Each call returns a new instance.
		return analysisFactory.get();
	}
}
