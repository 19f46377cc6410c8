package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Provides the mapping between Astree alarm types and finding groups and analysis groups. The findings group of an
 * alarm is its type.
 */
public class AstreeMessageManager extends RuleBasedMessageManagerBase {

	/** Path of the JSON file with the Astree alarm types, relative to {@link RuleBasedMessageManagerBase}. */
	private static final String ASTREE_RULES_JSON_FILE = "astree/astree-rules.json";

	/** Findings category name for Astree findings. */
	public static final String CATEGORY_NAME = "Astree";

	/** The single instance, created on first use. */
	private static AstreeMessageManager instance;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private AstreeMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, ASTREE_RULES_JSON_FILE);
	}

	/** Returns the single instance of this class. */
	public static synchronized AstreeMessageManager getInstance() throws ProjectConfigurationException {
		// If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new AstreeMessageManager();
		}
		return instance;
	}

	/** The findings group of an alarm is its type, also for types the rules file does not list. */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		return ruleId;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// Gives the same group as the id overload, so both overloads agree for listed rules.
		return rule.id;
	}

	/** The analysis group of an alarm type is its category. */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	/** Alarms of severity "Error" (any case) give red findings, all others yellow ones. */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// A null severity gives a yellow finding, while "error" and "ERROR" both give red.
		if (rule.severity != null && rule.severity.equalsIgnoreCase("Error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
