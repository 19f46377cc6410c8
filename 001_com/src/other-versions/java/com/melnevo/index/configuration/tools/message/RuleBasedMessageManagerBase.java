package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Base class to share code between the SonarLint and RAEX Message Manager.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	/**
	 * Keyed by rule id; a later rule with the same id, even from another file, replaces the
	 * earlier one.
	 */
	private final Map<String, Rule> ruleIdToRule;
	private final String findingCategory;

	/**
	 * Constructor that will load the specified JSON-encoded <code>Rule</code> files from the bundle resources,
	 * represented by relative file paths.
	 */
	protected RuleBasedMessageManagerBase(String findingCategory, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {
		this.findingCategory = findingCategory;
		this.ruleIdToRule = new HashMap<>();

		// Files are loaded in the given order, so on duplicate ids the last file wins.
		for (String rulesJsonFilePath : rulesJsonFilePaths) {
			loadRules(rulesJsonFilePath);
		}
	}

	/**
	 * Loads rule from the given rule file and skips rules that are {@link #isIgnored(String)}.
	 */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			// A missing resource or malformed JSON becomes a ProjectConfigurationException, so
			// construction fails instead of yielding a partial rule set.
			String rulesFileContent = Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFilePath).getContent();
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(rulesFileContent, Rule[].class);
			for (Rule rule : rules) {
				// isIgnored is called from the base constructor, so an override must not rely on
				// fields of the subclass being set.
				if (isIgnored(rule.id)) {
					continue;
				}
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (SolmeRioException | ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns true if the rule should be ignored. */
	protected boolean isIgnored(String ruleId) {
		return false;
	}

	/**
	 * Returns the rules collected by this finder.
	 */
	public Collection<Rule> getRules() {
		return ruleIdToRule.values();
	}

	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// For an unknown id the rule is null and is passed on to the subclass as is.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		// The readable name is the rule's type, not its message; an unknown id throws a
		// NullPointerException here.
		return getRule(ruleId).type;
	}

	/** Returns the findings group for this rule. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/** Returns the analysis group (category) for this rule. */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/** Returns the default finding enablement for this rule. */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/** Returns the findings description for this rule, the message and the rule id. */
	public String getFindingsDescriptorNameFor(Rule rule) {
		return rule.message + " (" + rule.id + ")";
	}

}
