package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analysis tool configuration for FindBugs.
 */
public class FindbugsConfiguration extends ToolConfigurationBase {

	/**
	 * Rule prefixes which by default are treated as yellow findings.
	 */
	private final static String[] YELLOW_RULE_PREFIXES = {"BC", "BX", "DLS", "DMI", "EC",
			"EI", "ES", "EQ_CHECK", "EQ_SELF", "FI", "HE", "ICAST", "NS", "OBL", "ODR", "RC", "RV", "SBSC",
			"SE_BAD", "ST", "UG", "UWF", "URF"};

	/**
	 * Findings belonging to these rules are not registered.
	 */
	private static final HashSet<String> IGNORED_FINDINGS = CollectionUtils.asHashSet(
			"NP_NULL_PARAM_DEREF_ALL_TARGETS_DANGEROUS",
			"BRSA_BAD_RESULTSET_ACCESS",
			"IS_INCONSISTENT_SYNC",
			"NP_NULL_INSTANCEOF",
			"BIT_SIGNED_CHECK",
			"BIT_IOR",
			"NM_WRONG_PACKAGE_INTENTIONAL",
			"DP_DO_INSIDE_DO_PRIVILEDGED",
			"DMI_INVOKING_TOSTRING_ON_ARRAY",
			"NM_FUTURE_KEYWORD_USED_AS_IDENTIFIER",
			"NP_METHOD_PARAMETER_TIGHTENS_ANNOTATION");

	/**
	 * Rule prefixes which by default are treated as red findings.
	 */
	private final static String[] RED_RULE_PREFIXES = {"NP_ALWAYS", "NP_GUARANTEED",
			"NP_LOAD", "NP_NULL", "NP_UNWRITTEN", "FE", "IL", "OS", "RCN", "XSS"};

	/**
	 * Constructor.
	 */
	public FindbugsConfiguration()
			throws ProjectConfigurationException {
		super(EAnalysisTool.FINDBUGS, "FindBugs", "Findbugs");
		try {
			FindbugsMessageManager messages = FindbugsMessageManager
					.getInstance();

			Set<String> descriptorNames = new HashSet<>();
			// Sorting the rule IDs makes registration order deterministic, so a duplicate
			// description is always reported against the same, alphabetically later rule.
			List<String> ruleIds = CollectionUtils.sort(messages.getRuleIds());
			// Ignored rules are removed before the duplicate check, so an ignored rule never
			// blocks another rule with the same description.
			ruleIds.removeAll(IGNORED_FINDINGS);
			for (String ruleId : ruleIds) {
				String category = messages.getCategory(ruleId);
				// The trimmed short description is the descriptor name, so it must be unique
				// across all included rules.
				String descriptorName = messages.getShortDescription(ruleId).trim();
				if (!isIncluded(category, descriptorName)) {
					continue;
				}
				// Only included rules take part in the duplicate check; an excluded rule may share
				// a description freely.
				checkForDuplicateDescriptorName(descriptorName, descriptorNames, ruleId);

				FindingDescriptor finding = new FindingDescriptor(descriptorName, EAnalysisTool.FINDBUGS,
						EnumSet.of(ELanguage.JAVA), getDefaultFindingEnablement(ruleId),
						messages.getDetailedDescription(ruleId));
				registerFinding(finding, getGroup(category), descriptorName);
			}
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Throws an exception if the given descriptor name has already been used by another rule. */
	private static void checkForDuplicateDescriptorName(String descriptorName, Set<String> descriptorNames,
														String ruleId) throws ProjectConfigurationException {
		// Set.add returns false for an already present name, which turns a repeated description
		// into a configuration failure instead of a silent overwrite.
		if (!descriptorNames.add(descriptorName)) {
			throw new ProjectConfigurationException("Findbugs configuration contains rule '" + ruleId +
					"' with duplicate description: " + descriptorName +
					". This case should have been explicitly handled.");
		}
	}

	/**
	 * Determines whether a finding is included with the given category and descriptor name.
	 */
	private static boolean isIncluded(String category, String descriptorName) {
		// Each exclusion below returns early, so order does not matter; an included rule must pass
		// all of them.
		if (category.equals("Bogus random noise")) {
			return false;
		}
		// Experimental rules are kept only when their description starts with "Method"; all other
		// experimental rules are dropped.
		if (category.equals("Experimental") && !descriptorName.startsWith("Method")) {
			return false;
		}
		if (descriptorName.startsWith("Testing") || descriptorName.equals("Unknown bug pattern")) {
			return false;
		}
		return true;
	}

	/**
	 * Determines the default enablement for the given rule ID.
	 */
	private static EFindingEnablement getDefaultFindingEnablement(String ruleId) {
		// Red prefixes are tested first, so a rule matching both lists is red. For example,
		// "NP_NULL_..." matches the red "NP_NULL" before any yellow prefix, and "RCN_..." matches
		// red "RCN" before yellow "RC".
		if (StringUtils.startsWithOneOf(ruleId, RED_RULE_PREFIXES)) {
			return EFindingEnablement.RED;
		}
		if (StringUtils.startsWithOneOf(ruleId, YELLOW_RULE_PREFIXES)) {
			return EFindingEnablement.YELLOW;
		}
		// Rules matching no prefix are still registered, just disabled by default.
		return EFindingEnablement.OFF;
	}

	/**
	 * Return default group name. The FindBugs group categories "Other" and "Experimental" are mapped to the correctness
	 * category. All other categories are handled in the super class.
	 */
	@Override
	protected String getGroup(String findbugsCategory) {
		// The match is case-insensitive and by prefix, so "OTHER" or "Experimental..." are also
		// mapped to "Correctness".
		if (StringUtils.startsWithOneOf(findbugsCategory.toLowerCase(), "other", "experimental")) {
			findbugsCategory = "Correctness";
		}

		return super.getGroup(findbugsCategory);
	}

}
