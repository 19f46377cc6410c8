package com.melnevo.index.findings.raex;

/** Findings synchronizer using RA&Euml;C# to run SonarLint for C# code. */
public class SonarLintCsFindingsSynchronizer extends RaexFindingsSynchronizerBase {

	/** The partition name used for storing RAEX's findings in the index. */
	private static final String FINDING_PARTITION = "sonarlint-cs";

	public SonarLintCsFindingsSynchronizer() {
		// Findings are stored in the "sonarlint-cs" partition.
		super(FINDING_PARTITION);
	}
}
