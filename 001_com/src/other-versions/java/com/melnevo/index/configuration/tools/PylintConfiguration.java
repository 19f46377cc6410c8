package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configurations for data coming from Pylint. */
public class PylintConfiguration extends ToolConfigurationBase {

	/** Group Name */
	public static final String CATEGORY_NAME = "Pylint";

	/** The resource with Pylint check mappings. */
	private static final String PYLINT_MAPPINGS_TSV = "pylint/check-mappings.tsv";

	/** The Pylint descriptions */
	private static final String DESCRIPTIONS_PATH = "pylint/descriptions";

	/** Constructor. */
	public PylintConfiguration() throws ProjectConfigurationException {
		// The findings are built by the base class from the descriptions directory and the TSV
		// mapping file.
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, ELanguage.PYTHON, DESCRIPTIONS_PATH, PYLINT_MAPPINGS_TSV);
	}

}
