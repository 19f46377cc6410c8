package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.FxCopMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Analysis tool configuration for FxCop.
 */
public class FxCopConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(FxCopMessageManager.getInstance(), EAnalysisTool.FXCOP, "FxCop");
	}

	/**
	 * Puts the naming issues in the comprehensibility quality indicator.
	 */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// The comparison is case-sensitive and null-safe; any other group keeps the inherited
		// indicator.
		if ("Naming".equals(groupName)) {
			return "Comprehensibility";
		}
		return super.determineQualityIndicator(groupName);
	}

	/**
	 * FxCop is a C# analysis tool, so the supported language is always C#.
	 */
	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// The rule is ignored because every FxCop rule gets the same language.
		return ELanguage.CS;
	}
}
