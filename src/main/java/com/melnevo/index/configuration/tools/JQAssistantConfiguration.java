/*
 * Configures jQAssistant findings under the caption Architecture Guidelines, reading only a check
 * mapping table and passing a null description path and an empty last argument to the base class.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for jQAssistant architecture guideline findings. */
public class JQAssistantConfiguration extends ToolConfigurationBase {

	/**
	 * Constructor.
	 */
	public JQAssistantConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines", null, "jqassistant/check-mappings.tsv", "");
	}

}
