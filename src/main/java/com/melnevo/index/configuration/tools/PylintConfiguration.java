package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for the Pylint tool. */
public class PylintConfiguration extends ToolConfigurationBase {

	/** Configuration category name */
	public static final String CATEGORY_NAME = "Pylint";

	/** Path to the Pylint check mappings file. */
	public static final String PYLINT_MAPPINGS_TSV = "pylint/check-mappings.tsv";
	private static final String DESCRIPTIONS_PATH = "pylint/descriptions";

	/**
	 * Constructor.
	 */
	public PylintConfiguration() throws ProjectConfigurationException {
		// The mappings path is public so other code can reach it; the descriptions path stays
		// private.
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, DESCRIPTIONS_PATH, PYLINT_MAPPINGS_TSV, "");
	}

}
