/*
 * Lazily created singleton that reads RAËX rules from raex/raex-rules.json through the rule-based
 * base class and derives names and severity for each rule. The analysis group joins the category,
 * RAËX and the rule type, the findings group is the rule id, and only an Error severity maps to
 * red.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/** Manager for mapping {@link Rule}s to analysis content. */
public class LegacyRaexMessageManager extends RuleBasedMessageManagerBase {

	/** Config file with rules. */
	private static final String RAEX_WARNINGS_JSON_FILE = "raex/raex-rules.json";

	/** Constant field for CATEGORY_NAME (= {@value CATEGORY_NAME}). */
	public static final String CATEGORY_NAME = "RA\u00cbX";
	private static LegacyRaexMessageManager instance;

	private LegacyRaexMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RAEX_WARNINGS_JSON_FILE);
	}

	/**
	 * Returns the singleton instance of this class.
	 */
	public synchronized static LegacyRaexMessageManager getInstance() throws ProjectConfigurationException {
		// Synchronized, so concurrent first calls create a single instance; if construction
		// throws, the field stays null and the next call tries again.
		if (instance == null) {
			instance = new LegacyRaexMessageManager();
		}
		return instance;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		if (StringUtils.isEmpty(rule.type)) {
			// Example: category Naming with an empty type gives "Naming (RAËX)", and with type
			// Style it gives "Naming (RAËX: Style)".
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
		// Case is ignored, so ERROR or error also give red; a null or any other severity gives
		// yellow.
		if (rule.severity != null && rule.severity.equalsIgnoreCase("Error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

}
