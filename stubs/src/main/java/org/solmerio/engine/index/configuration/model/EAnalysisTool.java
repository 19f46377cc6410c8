// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EAnalysisTool (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** The analysis tools whose findings and metrics the analysis profile configures, with the languages they analyze. */
public enum EAnalysisTool {

	/** Abaplint. */
	ABAPLINT("abaplint", false, EnumSet.of(ELanguage.ABAP)),

	/** Astree. */
	ASTREE("Astree", false, EnumSet.of(ELanguage.CPP)),

	/** Bullseye testcoverage. */
	BULLSEYE_TESTCOVERAGE("Bullseye", false, EnumSet.of(ELanguage.CPP)),

	/** Clang. */
	CLANG("Clang", false, EnumSet.of(ELanguage.CPP)),

	/** Clang tidy. */
	CLANG_TIDY("Clang-Tidy", false, EnumSet.of(ELanguage.CPP)),

	/** Cobertura. */
	COBERTURA("Cobertura", false, EnumSet.of(ELanguage.JAVA)),

	/** Code inspector. */
	CODE_INSPECTOR("Code Inspector", false, EnumSet.of(ELanguage.ABAP)),

	/** Cppcheck. */
	CPPCHECK("Cppcheck", false, EnumSet.of(ELanguage.CPP)),

	/** Cppcheck internal. */
	CPPCHECK_INTERNAL("Cppcheck (internal)", false, EnumSet.of(ELanguage.CPP)),

	/** Cs compiler. */
	CS_COMPILER("C# Compiler", false, EnumSet.of(ELanguage.CS)),

	/** Ctc testcoverage. */
	CTC_TESTCOVERAGE("CTC++", false, EnumSet.of(ELanguage.CPP)),

	/** Custom. */
	CUSTOM("Custom", false, EnumSet.allOf(ELanguage.class)),

	/** Custom metrics. */
	CUSTOM_METRICS("Custom Metrics", false, EnumSet.allOf(ELanguage.class)),

	/** Eslint. */
	ESLINT("ESLint", false, EnumSet.of(ELanguage.JAVASCRIPT)),

	/** Findbugs. */
	FINDBUGS("FindBugs", false, EnumSet.of(ELanguage.JAVA)),

	/** Fxcop. */
	FXCOP("FxCop", false, EnumSet.of(ELanguage.CS)),

	/** Gcov. */
	GCOV("gcov", false, EnumSet.of(ELanguage.CPP)),

	/** Jacoco. */
	JACOCO("JaCoCo", false, EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN)),

	/** Jqassistant. */
	JQASSISTANT("jQAssistant", false, EnumSet.of(ELanguage.JAVA)),

	/** Lcov. */
	LCOV("LCOV", false, EnumSet.of(ELanguage.CPP, ELanguage.JAVASCRIPT)),

	/** Melnevo. */
	MELNEVO("Melnevo", true, EnumSet.allOf(ELanguage.class)),

	/** Model advisor. */
	MODEL_ADVISOR("Model Advisor", false, EnumSet.of(ELanguage.SIMULINK)),

	/** Mypy. */
	MYPY("mypy", false, EnumSet.of(ELanguage.PYTHON)),

	/** Pc lint. */
	PC_LINT("PC-lint", false, EnumSet.of(ELanguage.CPP)),

	/** Plsql hprof. */
	PLSQL_HPROF("PL/SQL hprof", false, EnumSet.of(ELanguage.PLSQL)),

	/** Profiler coverage. */
	PROFILER_COVERAGE("Profiler Coverage", false, EnumSet.allOf(ELanguage.class)),

	/** Pylint. */
	PYLINT("Pylint", false, EnumSet.of(ELanguage.PYTHON)),

	/** Raex. */
	RAEX("RAEX", false, EnumSet.of(ELanguage.CS)),

	/** Sonar lint. */
	SONAR_LINT("SonarLint", false, EnumSet.of(ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.PYTHON, ELanguage.CS)),

	/** Spcop. */
	SPCOP("SPCop", false, EnumSet.of(ELanguage.CS)),

	/** Stylecop. */
	STYLECOP("StyleCop", false, EnumSet.of(ELanguage.CS)),

	/** Swift lint. */
	SWIFT_LINT("SwiftLint", false, EnumSet.of(ELanguage.SWIFT)),

	/** Tslint. */
	TSLINT("TSLint", false, EnumSet.of(ELanguage.JAVASCRIPT));

	/** The tools whose finding types are described by the users (external findings descriptions). */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = EnumSet.of(CUSTOM);

	/** The readable name. */
	private final String name;

	/** Whether new analysis profiles use the tool. */
	private final boolean enabledByDefault;

	/** The languages the tool analyzes. */
	private final UnmodifiableSet<ELanguage> supportedLanguages;

	EAnalysisTool(String name, boolean enabledByDefault, Set<ELanguage> supportedLanguages) {
		this.name = name;
		this.enabledByDefault = enabledByDefault;
		this.supportedLanguages = new UnmodifiableSet<>(supportedLanguages);
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}

	/** Returns the readable name (as shown to users). */
	public String getReadableName() {
		return name;
	}

	/** Returns whether new analysis profiles use the tool. */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/** Returns the languages the tool analyzes. */
	public UnmodifiableSet<ELanguage> getSupportedLanguages() {
		return supportedLanguages;
	}

	/** Returns whether the tool analyzes files of the path's language. */
	public boolean supportsAnalysisForPath(String path) {
		return supportedLanguages.contains(ELanguage.fromPath(path));
	}

	/** Returns the tools that analyze the language. */
	public static List<EAnalysisTool> getAllToolsFor(ELanguage language) {
		List<EAnalysisTool> tools = new ArrayList<>();
		for (EAnalysisTool tool : values()) {
			if (tool.supportedLanguages.contains(language)) {
				tools.add(tool);
			}
		}
		return tools;
	}
}
