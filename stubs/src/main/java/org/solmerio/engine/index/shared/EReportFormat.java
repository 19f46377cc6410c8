// Stand-in for the host engine's org.solmerio.engine.index.shared.EReportFormat (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's EReportFormat. */
public enum EReportFormat {

	/** Astree. */
	ASTREE,

	/** Bullseye. */
	BULLSEYE,

	/** Clang. */
	CLANG,

	/** Clover. */
	CLOVER,

	/** Cobertura. */
	COBERTURA,

	/** Compilation database. */
	COMPILATION_DATABASE,

	/** Cppcheck. */
	CPPCHECK,

	/** Cs compiler warning. */
	CS_COMPILER_WARNING,

	/** Ctc. */
	CTC,

	/** Dot cover. */
	DOT_COVER,

	/** Findbugs. */
	FINDBUGS,

	/** Fxcop. */
	FXCOP,

	/** Gcov. */
	GCOV,

	/** Generic findings. */
	GENERIC_FINDINGS,

	/** Generic non code. */
	GENERIC_NON_CODE,

	/** Golang coverage. */
	GOLANG_COVERAGE,

	/** Iec coverage. */
	IEC_COVERAGE,

	/** Issue csv. */
	ISSUE_CSV,

	/** Istanbul. */
	ISTANBUL,

	/** Jacoco. */
	JACOCO,

	/** Jqassistant. */
	JQASSISTANT,

	/** Junit. */
	JUNIT,

	/** Lauterbach trace32. */
	LAUTERBACH_TRACE32,

	/** Lcov. */
	LCOV,

	/** Llvm. */
	LLVM,

	/** Model advisor. */
	MODEL_ADVISOR,

	/** Ms coverage. */
	MS_COVERAGE,

	/** Ms test. */
	MS_TEST,

	/** Mypy. */
	MYPY,

	/** Open cover. */
	OPEN_COVER,

	/** Parasoft cpp test. */
	PARASOFT_CPP_TEST,

	/** Pclint. */
	PCLINT,

	/** Pylint. */
	PYLINT,

	/** Requirements csv. */
	REQUIREMENTS_CSV,

	/** Roslyn. */
	ROSLYN,

	/** Sap code inspector. */
	SAP_CODE_INSPECTOR,

	/** Sap coverage. */
	SAP_COVERAGE,

	/** Simple. */
	SIMPLE,

	/** Spcop. */
	SPCOP,

	/** Testwise coverage. */
	TESTWISE_COVERAGE,

	/** Vs coverage. */
	VS_COVERAGE,

	/** Xcode. */
	XCODE,

	/** Xr baboon. */
	XR_BABOON,

	/** Xunit. */
	XUNIT;
}
