package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Message manager for cppcheck findings.
 */
@SuppressWarnings("null")
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	/** Singleton instance */
	private static CppcheckMessageManager instance;

	/** Configuration file containing the rule definitions */
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";

	/** Name of the finding category. */
	private static final String CATEGORY_NAME = "Cppcheck";

	/** Constructor */
	private CppcheckMessageManager() throws ProjectConfigurationException {
		this(CPPCHECK_RULES_JSON_FILE);
	}

	/**
	 * Loads only the given rules file, so the versioned factory methods can build managers from
	 * older rule sets without touching the shared instance.
	 */
	private CppcheckMessageManager(String rulesJsonFile) throws ProjectConfigurationException {
		super(CATEGORY_NAME, rulesJsonFile);
	}

	/** Singleton access */
	public static synchronized CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		// Lazily created on first call; synchronized so concurrent callers share one instance and
		// the default rules file is parsed once.
		if (instance == null) {
			instance = new CppcheckMessageManager();
		}
		return instance;
	}

	/**
	 * Creates a Message manager for Melnevo 5.5 (and older) - these versions used a different set of Rule
	 * definitions.
	 */
	public static CppcheckMessageManager createMelnevo55MessageManager() throws ProjectConfigurationException {
		// Returns a fresh, non-cached manager on every call, independent of the singleton.
		return new CppcheckMessageManager("cppcheck/cppcheck-rules-5.5.json");
	}

	/**
	 * Creates a Message manager for Melnevo 7.3 (and older) - these versions used a different set of Rule
	 * definitions.
	 */
	public static CppcheckMessageManager createMelnevo73MessageManager() throws ProjectConfigurationException {
		return new CppcheckMessageManager("cppcheck/cppcheck-rules-7.3.json");
	}

	/** Finding descriptor group names are identical to the rule IDs in the Cppcheck case */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// One findings group per rule, so two rules never share a group.
		return rule.id;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// Analysis groups are the rule categories, so several rules fall into one analysis group.
		return rule.category;
	}

	/** Returns default enablement from rules JSON */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// The rule's severity text must match an EFindingEnablement constant regardless of case.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}

}
