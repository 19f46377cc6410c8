/*
 * Reads SPCop rule definitions from a bundled JSON resource and registers each as an XML finding,
 * named by the rule message and described by the rule description. Findings are grouped by rule
 * category. Rules listed in DISABLED_RULES start OFF; all others take RED or YELLOW from the
 * traffic light color of their severity. Categories in DISABLED_CATEGORIES get no quality
 * indicator. Resource and deserialization errors are wrapped in a ProjectConfigurationException.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ESpCopSeverity;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Analysis tool configuration for SPCop.
 */
public class SPCopConfiguration extends ToolConfigurationBase {

	/** Rules which are disabled by default. */
	private static final Set<String> DISABLED_RULES = ImmutableSet
			.of("SPC042104", "SPC082101", "SPC150207", "SPC155501", "SPC155701", "SPC155702", "SPC155703", "SPC156101");

	/** Rule categories which are not registered as quality indicators. */
	private static final Set<String> DISABLED_CATEGORIES = ImmutableSet
			.of("Customization", "Sandboxed Compatibility",
					"SharePoint 2007 Compatibility", "SharePoint 2010 Compatibility");

	/** Path to JSON file containing the rule definitions. */
	private static final String SPCOP_RULES_JSON_FILE = "spcop/spcop-rules.json";

	/**
	 * Constructor.
	 */
	public SPCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SPCOP, "SPCop", "SPCop");
		String resourceContent = Resource.of(SPCopConfiguration.class, SPCOP_RULES_JSON_FILE).getContent();
		try {
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(resourceContent, Rule[].class);
			for (Rule rule : rules) {
				FindingDescriptor finding = new FindingDescriptor(rule.message, tool, EnumSet.of(ELanguage.XML),
						getEnablement(rule), rule.description);
				// For type T, id I, severity S and category C this yields "T (I) [S, C]", which
				// keeps rules that share a message distinguishable.
				String findingsGroupName = rule.type + " (" + rule.id + ") [" + rule.severity + ", " + rule.category +
						"]";
				registerFinding(finding, getGroup(rule.category), findingsGroupName);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Do not register disabled rule categories as quality indicators
	 */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// A null result leaves the group without a quality indicator; names are matched exactly,
		// including case.
		if (DISABLED_CATEGORIES.contains(groupName)) {
			return null;
		}
		return super.determineQualityIndicator(groupName);
	}

	/** Returns the enablement for the given rule. */
	private static EFindingEnablement getEnablement(Rule rule) {
		// The ID check comes first, so a disabled rule is never looked up by severity.
		if (DISABLED_RULES.contains(rule.id)) {
			return EFindingEnablement.OFF;
		}

		ETrafficLightColor color = EnumUtils.valueOf(ESpCopSeverity.class, rule.severity).getColor();
		switch (color) {
			case RED:
				return EFindingEnablement.RED;
			case YELLOW:
				return EFindingEnablement.YELLOW;
			// A severity whose color is GREEN, or any color other than red or yellow, throws
			// IllegalStateException. The constructor's catch does not cover that type, so the
			// error leaves the constructor unwrapped.
			case GREEN:
			default:
				throw new IllegalStateException("Unexpected color '" + color + "' for severity:"
						+ rule.severity);
		}
	}
}
