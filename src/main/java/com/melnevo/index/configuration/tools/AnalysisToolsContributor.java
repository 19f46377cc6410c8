/*
 * Builds the list of tool configurations by pairing a factory with each EAnalysisTool through
 * AnalysisContributorBase.registerContributor. Most factories are constructor references. The
 * custom-metrics and custom-findings configurations are built by lambdas that pass
 * globalStorageSystem into their constructors.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Contributes tool configurations.
 */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Creates instance. */
	public AnalysisToolsContributor() {
		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(ClangTidyConfiguration::new, EAnalysisTool.CLANG_TIDY);
		// SONAR_LINT receives two factories, SonarLintCsConfiguration here and
		// SonarLintConfiguration on the next line.
		registerContributor(SonarLintCsConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SwiftLintConfiguration::new, EAnalysisTool.SWIFT_LINT);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);
		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);
		registerContributor(TSLintConfiguration::new, EAnalysisTool.TSLINT);
		registerContributor(ABAPLintConfiguration::new, EAnalysisTool.ABAPLINT);
		// A lambda is needed because this constructor takes globalStorageSystem, which a plain
		// constructor reference cannot supply.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(CppcheckInternalConfiguration::new, EAnalysisTool.CPPCHECK_INTERNAL);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(LegacyRaexConfiguration::new, EAnalysisTool.RAEX);
		registerContributor(MypyConfiguration::new, EAnalysisTool.MYPY);
		registerContributor(JQAssistantConfiguration::new, EAnalysisTool.JQASSISTANT);

		// Each tool in CUSTOM_FINDINGS_TOOLS gets its own factory. The loop variable is fresh on
		// each pass, so every lambda captures its own tool and creates an
		// ExternalAnalysisFindingsConfiguration for that tool.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}
	}
}
