package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.raex.SonarLintCsFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for SonarLint C#. */
public class SonarLintCsConfiguration extends RaexConfigurationBase {

	/** The file containing the mappings for C#. */
	public static final String SONARLINT_CS_MAPPINGS_TSV = "sonarlint-cs/check-mappings.tsv";

	private static final String DESCRIPTIONS_PATH = "sonarlint-cs/descriptions";

	/** Constructor. */
	public SonarLintCsConfiguration() throws ProjectConfigurationException {
		// The category is "sonarlint" rather than CATEGORY_NAME, which matches the finding
		// category that SonarLintCsMessageManager reports.
		super(EAnalysisTool.SONAR_LINT, SonarLintCsFindingsSynchronizer.class, "sonarlint",
				DESCRIPTIONS_PATH, SONARLINT_CS_MAPPINGS_TSV);
	}

	/**
	 * Every rule maps to C#, whatever the rule ID.
	 */
	@Override
	protected ELanguage determineLanguage(String ruleId) {
		// CS is the only supported language for now.
		return ELanguage.CS;
	}

}
