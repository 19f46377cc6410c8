/*
 * Registers a supplier for each supported analysis tool, paired with the matching EAnalysisTool
 * value. Only the suppliers are stored here, and this constructor builds no configuration object
 * itself.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * {@link AnalysisContributorBase} that contributes all included analysis tools.
 */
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
		// The lambda reads globalStorageSystem from this instance when the supplier is invoked,
		// not when it is registered.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);

		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(RaexConfiguration::new, EAnalysisTool.RAEX);
		registerContributor(MypyConfiguration::new, EAnalysisTool.MYPY);
		// Each custom findings tool gets its own supplier. The loop variable is fresh on every
		// iteration, so each lambda builds an ExternalAnalysisFindingsConfiguration for its own
		// tool, and all of them share the same storage system.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}
	}

}
