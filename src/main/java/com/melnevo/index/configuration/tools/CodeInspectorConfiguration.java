/*
 * Configures Code Inspector findings from a check mapping table without a description folder, so
 * every rule gets an empty description. When the tool is selected, it also registers this
 * configuration itself with the template.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for the Code Inspector tool. */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/** Configuration category name */
	public static final String CATEGORY_NAME = "Code Inspector";

	private static final String CHECK_MAPPINGS_TSV = "code-inspector/check-mappings.tsv";

	/**
	 * Constructor.
	 */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		// The null description path matches getDescription below, which never reads a path.
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, null, CHECK_MAPPINGS_TSV, "");
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		return "";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.CODE_INSPECTOR)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		// This runs after the base indicators, and only when CODE_INSPECTOR is selected because of
		// the early return above.
		template.registerConfiguration(this);
	}

}
