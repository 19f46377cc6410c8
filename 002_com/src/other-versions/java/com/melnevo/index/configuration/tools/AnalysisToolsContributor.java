/*
 * Registers one configuration factory per supported analysis tool with the base contributor, each
 * paired with its EAnalysisTool constant. Most entries are no-argument constructor references. The
 * custom metrics entry and the custom findings entries are lambdas that also pass the inherited
 * globalStorageSystem field.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor */
	public AnalysisToolsContributor() {

		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(ClangTidyConfiguration::new, EAnalysisTool.CLANG_TIDY);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);
		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);
		registerContributor(TSLintConfiguration::new, EAnalysisTool.TSLINT);
		registerContributor(ABAPLintConfiguration::new, EAnalysisTool.ABAPLINT);
		// The lambda reads globalStorageSystem through this when it runs, not when it is
		// registered.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);

		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(RaexConfiguration::new, EAnalysisTool.RAEX);
		registerContributor(MypyConfiguration::new, EAnalysisTool.MYPY);

		registerContributor(JQAssistantConfiguration::new, EAnalysisTool.JQASSISTANT);

		// Each tool in CUSTOM_FINDINGS_TOOLS gets its own registration. The loop variable is
		// effectively final per iteration, so every lambda keeps the tool it was created for
		// rather than the last one.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}

	}

}
