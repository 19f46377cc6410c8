package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/** The Findings configuration for Simulink's Model Advisor. */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/** The name of the category containing the Findings for the Model Advisor */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";

	/** Constructor. */
	public ModelAdvisorConfiguration() {
		super(EAnalysisTool.MODEL_ADVISOR, MODEL_ADVISOR_FINDING_CATEGORY,
				EAnalysisTool.MODEL_ADVISOR.getName());

		// Iterates all checks; only the metrics check behind a feature toggle can be skipped.
		for (EModelAdvisorCheck check : EModelAdvisorCheck.values()) {
			// The unsupported-check entry gets a fixed description and is disabled by default,
			// unlike the regular checks, which use AUTO.
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				registerCheck(EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getName(),
						EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getGroup(),
						"Generates findings for checks that are not supported by Melnevo's report parser.",
						EFindingEnablement.OFF);
			} else if (check == EModelAdvisorCheck.NORDEX_MODEL_METRICS &&
					!EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
				// This check is registered only while its feature toggle is enabled.
				continue;
			} else {
				// Checks without a link get an empty description rather than an empty link.
				String description = "";
				if (check.getLink().isPresent()) {
					description = "<div><a href=\"" + check.getLink().get() + "\">Documentation</a></div>\n";
				}
				registerCheck(check.getName(), check.getGroup(), description, EFindingEnablement.AUTO);
			}
		}
	}

	/** Registers the given check as finding in the given group with the given name and description */
	private void registerCheck(String descriptorName, String groupName, String description,
							   EFindingEnablement defaultFindingEnablement) {
		FindingDescriptor finding = new FindingDescriptor(descriptorName, EAnalysisTool.MODEL_ADVISOR,
				EnumSet.of(ELanguage.SIMULINK), defaultFindingEnablement, description);
		registerFinding(finding, getGroup(groupName), descriptorName);
	}

	/**
	 * All groups are put into the Model Advisor quality indicator.
	 */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Every group maps to one indicator, whatever its name.
		return "Model Advisor";
	}
}
