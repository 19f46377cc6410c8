package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Configuration for SonarLint C# findings.
 */
public class SonarLintCsConfiguration extends RaexConfigurationBase {

	/**
	 * File which contains check IDs to check names for all SonarLint C# checks.
	 */
	public static final String SONARLINT_CS_MAPPINGS_TSV = "sonarlint-cs/check-mappings.tsv";

	/** Path for all descriptions used by SonarLint C#. */
	private static final String DESCRIPTIONS_PATH = "sonarlint-cs/descriptions";

	/** Constructor. */
	public SonarLintCsConfiguration() throws ProjectConfigurationException {
		// Shares the RAËX category and trigger with the other RAËX configurations but loads its
		// own SonarLint C# mappings and descriptions.
		super(EAnalysisTool.SONAR_LINT, CATEGORY_NAME, DESCRIPTIONS_PATH, SONARLINT_CS_MAPPINGS_TSV);
	}
}
