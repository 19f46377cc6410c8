package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides mapping between RAËX rules and finding groups and categories respectively, for the Issues tool.
 */
public class RaexMessageManager extends RuleBasedMessageManagerBase {

	/**
	 * Relative path to the file with TS Rule format JSON rule definitions (in resources of this bundle).
	 */
	private static final String RAEX_WARNINGS_JSON_FILE = "raex/raex-rules.json";

	/** Findings category name for RAËX warnings. */
	public static final String CATEGORY_NAME = "RAËX";
	private static RaexMessageManager instance;

	private RaexMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RAEX_WARNINGS_JSON_FILE);
	}

	/** Returns the singleton instance of this class. */
	public synchronized static RaexMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new RaexMessageManager();
		}
		return instance;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// An empty or null type gives "category (RAËX)", otherwise "category (RAËX: type)".
		if (StringUtils.isEmpty(rule.type)) {
			return rule.category + " (" + CATEGORY_NAME + ")";
		}
		return rule.category + " (" + CATEGORY_NAME + ": " + rule.type + ")";
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Only a severity of "Error", in any case, gives RED; null or any other severity gives
		// YELLOW.
		if (rule.severity != null && rule.severity.equalsIgnoreCase("Error")) {
			return EFindingEnablement.RED;
		} else {
			return EFindingEnablement.YELLOW;
		}
	}

}
