package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Provides mapping between SonarLint rules and finding groups and finding
 * categories respectively, for the Issues tool.
 * 
 */
public class SonarLintMessageManager extends RuleBasedMessageManagerBase {

	/**
	 * Created lazily by getInstance; the protected constructor still allows subclasses.
	 */
	private static SonarLintMessageManager instance;

	public static final String SONARLINT_RULES_JSON_FILE = "sonarlint/sonarlint-rules.json";

	/** Loads the SonarLint rules file from the resources. */
	protected SonarLintMessageManager() throws ProjectConfigurationException {
		super("sonarlint", SONARLINT_RULES_JSON_FILE);
	}

	public synchronized static SonarLintMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// findings group is equal to the rule ID in this case
		return rule.id;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Severity text must name an EFindingEnablement constant, ignoring case.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}

	/**
	 * Unlike the base class, the rule id is not appended to the message.
	 */
	@Override
	public String getFindingsDescriptorNameFor(Rule rule) {
		return rule.message;
	}

	/**
	 * Called during base construction, before the rule is stored.
	 */
	@Override
	protected boolean isIgnored(String ruleId) {
		// Rule java:S4032 is excluded.
		return ruleId.equals("java:S4032");
	}

}
