// Stand-in for the host engine's eu.cqse.check.framework.scanner.ELanguage (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Stand-in for the engine's ELanguage. */
public enum ELanguage {

	/** Abap. */
	ABAP,

	/** Abap ddic. */
	ABAP_DDIC,

	/** Ada. */
	ADA,

	/** Cobol. */
	COBOL,

	/** Cpp. */
	CPP,

	/** Cs. */
	CS,

	/** Delphi. */
	DELPHI,

	/** Gosu. */
	GOSU,

	/** Groovy. */
	GROOVY,

	/** Hana view. */
	HANA_VIEW,

	/** Iec61131. */
	IEC61131,

	/** Java. */
	JAVA,

	/** Javascript. */
	JAVASCRIPT,

	/** Kotlin. */
	KOTLIN,

	/** Matlab. */
	MATLAB,

	/** Objective c. */
	OBJECTIVE_C,

	/** Open cl. */
	OPEN_CL,

	/** Oscript. */
	OSCRIPT,

	/** Php. */
	PHP,

	/** Plsql. */
	PLSQL,

	/** Python. */
	PYTHON,

	/** Rust. */
	RUST,

	/** Simulink. */
	SIMULINK,

	/** Swift. */
	SWIFT,

	/** Text. */
	TEXT,

	/** Vb. */
	VB,

	/** Xml. */
	XML,

	/** Xtend. */
	XTEND;

	/** Returns whether identifiers of the language are case sensitive. */
	public boolean isCaseSensitive() {
		switch (this) {
		case ABAP:
		case ABAP_DDIC:
		case ADA:
		case COBOL:
		case DELPHI:
		case OSCRIPT:
		case PLSQL:
		case VB:
			return false;
		default:
			return true;
		}
	}
}
