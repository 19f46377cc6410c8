/*
 * Configures SonarLint for a project. When at least one finding group is active, it creates a
 * parallel trigger for SonarLintRunner with those groups as "checks" and an optional Java source
 * level, then runs the base configuration. Rule descriptions are Markdown files named after the
 * rule key inside the composite id. The language of each finding comes from
 * SonarLintMessageManager.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRunner;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link ToolConfigurationBase} for SonarLint. */
public class SonarLintConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "sonarlint";
	public static final String SONARLINT_MAPPINGS_TSV = "message/sonarlint/check-mappings.tsv";

	/** Relative path to the descriptions folder (relative to this class). */
	private static final String DESCRIPTIONS_PATH = "message/sonarlint/descriptions";

	/** Optional Java source level */
	@ConfigExposed(name = "SonarLint Java Source Level", description =
			"The Java source code level to be used for the analysis with SonarLint. Format: 1.X or X for Java X, e.g. 1.8, or 8. More information can be found at https://docs.sonarqube.org/latest/analysis/languages/java/#header-4", visibility = EConfigVisibility.EXPERT)
	private String javaSourceLevel = null;

	public SonarLintConfiguration() throws ProjectConfigurationException {
		super(
				EAnalysisTool.SONAR_LINT,
				FINDING_CATEGORY,
				DESCRIPTIONS_PATH,
				SONARLINT_MAPPINGS_TSV,
				""
		);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		if (selectedChecks.isEmpty()) {
			// The early return also skips super.configureProject, so the base configuration does
			// nothing for a project with no active groups.
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(
				SonarLintRunner.class,
				ETriggerConcurrency.PARALLEL
		);

		// Every active group name becomes one value of the "checks" block parameter.
		triggerBuilder.addBlockParameters("checks", selectedChecks);

		// A null or empty level adds no parameter at all.
		if (!StringUtils.isEmpty(javaSourceLevel)) {
			triggerBuilder.addBlockParameter("java-source-level", javaSourceLevel);
		}

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	protected String getDescriptionFileName(String ruleCompositeId) {
		// the rule key is the text between the last '(' and the closing ')'
		String sonarLintRule = ruleCompositeId.substring(ruleCompositeId.lastIndexOf('(') + 1,
				ruleCompositeId.length() - 1);
		// For example, "Foo (java:S100)" gives the key "java:S100" and the file "java_S100.md".
		// The id must end in ')'. If it has no '(', lastIndexOf returns -1, so the whole id except
		// its last character is used.
		return sonarLintRule.replace(':', '_') + ".md";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> activeTools) {

		super.registerQualityIndicators(template, languages, activeTools);

		// The source-level option is offered only when SonarLint is active and Java is one of the
		// project languages.
		if (activeTools.contains(EAnalysisTool.SONAR_LINT) && languages.contains(ELanguage.JAVA)) {
			template.registerGlobalOption(getOptionForField("javaSourceLevel"));
		}
	}

	@Override
	protected ELanguage determineLanguage(String findingName) {
		try {
			return SonarLintMessageManager.getRuleLanguage(findingName);
		} catch (ProjectConfigurationException e) {
			// A finding whose language is not mapped stops configuration with an unchecked
			// AssertionError.
			throw new AssertionError("Unsupported language! Please define the mapping in SonarLintMessageManager.", e);
		}
	}
}
