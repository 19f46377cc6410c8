package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Registers the findings that the Model Advisor reports for Simulink models.
 */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/**
	 * The category used for all findings from the Model Advisor.
	 */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";
	/**
	 * The filepath to the file with the mappings from rules to categories and groups.
	 */
	private static final String CHECK_MAPPINGS_TSV = "model-advisor/check-mappings.tsv";
	/**
	 * The filepath to the rule descriptions.
	 */
	private static final String DESCRIPTIONS_PATH = "model-advisor/descriptions";

	public ModelAdvisorConfiguration() throws ProjectConfigurationException {
		// The empty suffix leaves group names unchanged, since this constructor stores the suffix
		// without wrapping it.
		super(
				EAnalysisTool.MODEL_ADVISOR,
				MODEL_ADVISOR_FINDING_CATEGORY,
				ELanguage.SIMULINK,
				DESCRIPTIONS_PATH,
				CHECK_MAPPINGS_TSV,
				""
		);
	}

	/**
	 * The categories read from the mappings are ignored here. Every group is mapped to the "Model
	 * Advisor" indicator.
	 */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Model Advisor is always assigned to a quality indicator with the same name.
		return MODEL_ADVISOR_FINDING_CATEGORY;
	}

}
