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
 * Abstract base class for message managers with rules from an JSON-file.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	/** Maps from IDs to rule information */
	private final Map<String, Rule> ruleIdToRule;

	/** Finding category name */
	private final String findingCategory;

	/**
	 * Files are loaded in the given order; a rule ID that appears in a later file replaces the
	 * earlier entry.
	 */
	protected RuleBasedMessageManagerBase(String findingCategory, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {

		this.findingCategory = findingCategory;

		this.ruleIdToRule = new HashMap<>();

		for (String rulesJsonFilePath : rulesJsonFilePaths) {
			loadRules(rulesJsonFilePath);
		}

	}

	/** Load Rules from JSON file. */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			// The path is resolved relative to this base class, so subclasses must pass paths
			// relative to this package.
			String rulesFileContent = Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFilePath).getContent();

			// Fails instead of yielding null when the file content deserializes to nothing.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(rulesFileContent, Rule[].class);
			for (Rule rule : rules) {
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (SolmeRioException | ResourceException e) {
			// Both read and parse failures surface as ProjectConfigurationException, so
			// construction fails rather than leaving a partly filled rule map.
			throw new ProjectConfigurationException(e);
		}
	}

	public Collection<Rule> getRules() {
		// This is a live view of the internal map, not a copy.
		return ruleIdToRule.values();
	}

	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unknown ID gives a null rule, which the subclass then receives; callers should check
		// hasRule first.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// Throws NullPointerException for an unknown rule ID.
		return getRule(ruleId).type;
	}

	/** Returns the description of the rule with the given ID. */
	public String getDescription(String ruleId) {
		return getRule(ruleId).description;
	}

	public abstract String getFindingsGroupNameFor(Rule rule);

	public abstract String getAnalysisGroupNameFor(Rule rule);

	/**
	 * Returns the default enablement of the finding group for a given analysis.
	 */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/** Returns the finding descriptor name */
	public static String getFindingsDescriptorNameFor(Rule rule) {
		// For example, message "Null pointer" and ID "nullPointer" give "Null pointer
		// (nullPointer)".
		return rule.message + " (" + rule.id + ")";
	}

}
