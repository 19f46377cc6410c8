// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EAnalysisTool (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's EAnalysisTool. */
public enum EAnalysisTool {

	/** Abaplint. */
	ABAPLINT,

	/** Astree. */
	ASTREE,

	/** Bullseye testcoverage. */
	BULLSEYE_TESTCOVERAGE,

	/** Clang. */
	CLANG,

	/** Clang tidy. */
	CLANG_TIDY,

	/** Cobertura. */
	COBERTURA,

	/** Code inspector. */
	CODE_INSPECTOR,

	/** Cppcheck. */
	CPPCHECK,

	/** Cppcheck internal. */
	CPPCHECK_INTERNAL,

	/** Cs compiler. */
	CS_COMPILER,

	/** Ctc testcoverage. */
	CTC_TESTCOVERAGE,

	/** Custom. */
	CUSTOM,

	/** Custom findings tools. */
	CUSTOM_FINDINGS_TOOLS,

	/** Custom metrics. */
	CUSTOM_METRICS,

	/** Eslint. */
	ESLINT,

	/** Findbugs. */
	FINDBUGS,

	/** Fxcop. */
	FXCOP,

	/** Gcov. */
	GCOV,

	/** Jacoco. */
	JACOCO,

	/** Jqassistant. */
	JQASSISTANT,

	/** Lcov. */
	LCOV,

	/** Melnevo. */
	MELNEVO,

	/** Model advisor. */
	MODEL_ADVISOR,

	/** Mypy. */
	MYPY,

	/** Pc lint. */
	PC_LINT,

	/** Plsql hprof. */
	PLSQL_HPROF,

	/** Profiler coverage. */
	PROFILER_COVERAGE,

	/** Pylint. */
	PYLINT,

	/** Raex. */
	RAEX,

	/** Sonar lint. */
	SONAR_LINT,

	/** Spcop. */
	SPCOP,

	/** Stylecop. */
	STYLECOP,

	/** Swift lint. */
	SWIFT_LINT,

	/** Tslint. */
	TSLINT;
}
