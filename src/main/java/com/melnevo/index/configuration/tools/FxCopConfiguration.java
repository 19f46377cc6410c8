/*
 * Sets up FxCop as a rule-based tool from the FxCopMessageManager singleton under the label
 * "FxCop". The group "Naming" maps to Comprehensibility and every other group maps to Code
 * Anomalies.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.FxCopMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Configures analysis with FxCop.
 */
public class FxCopConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(FxCopMessageManager.getInstance(), EAnalysisTool.FXCOP, "FxCop");
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// The comparison is exact and case-sensitive, so a null group falls through to Code
		// Anomalies.
		if ("Naming".equals(groupName)) {
			return "Comprehensibility";
		}
		return "Code Anomalies";
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Every rule is treated as C#.
		return ELanguage.CS;
	}
}
