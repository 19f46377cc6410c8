/*
 * Configures Model Advisor findings by handing its category name, description folder and check
 * mapping table to the base class, with no behaviour of its own beyond the constructor.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for the Model Advisor tool. */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/** Category name. */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";

	/**
	 * Resource paths for the check mapping table and rule descriptions. The constructor passes
	 * them in the reverse of their declared order.
	 */
	private static final String CHECK_MAPPINGS_TSV = "model-advisor/check-mappings.tsv";
	private static final String DESCRIPTIONS_PATH = "model-advisor/descriptions";

	/**
	 * Constructor.
	 */
	public ModelAdvisorConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.MODEL_ADVISOR, MODEL_ADVISOR_FINDING_CATEGORY, DESCRIPTIONS_PATH,
				CHECK_MAPPINGS_TSV, "");
	}

}
