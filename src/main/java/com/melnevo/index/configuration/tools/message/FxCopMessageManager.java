package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Provides the mapping between FxCop rules and finding groups and analysis groups. */
public class FxCopMessageManager extends RuleBasedMessageManagerBase {

	/** Path of the JSON file with the FxCop rules, relative to {@link RuleBasedMessageManagerBase}. */
	private static final String FXCOP_RULES_JSON_FILE = "fxcop/fxcop-rules.json";

	/** Findings category name for FxCop findings. */
	public static final String CATEGORY_NAME = "FxCop";

	/** The single instance, created on first use. */
	private static FxCopMessageManager instance;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private FxCopMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, FXCOP_RULES_JSON_FILE);
	}

	/** Returns the single instance of this class. */
	public static synchronized FxCopMessageManager getInstance() throws ProjectConfigurationException {
		// If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	/** The analysis group of a rule is its category, e.g. "Naming". */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	/** Rules of severity "Error" (any case) give red findings, all others yellow ones. */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// A null severity gives a yellow finding, while "error" and "ERROR" both give red.
		if (rule.severity != null && rule.severity.equalsIgnoreCase("Error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
