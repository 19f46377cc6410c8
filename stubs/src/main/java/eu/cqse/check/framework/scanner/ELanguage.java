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

	/** The file extensions {@link #fromPath(String)} knows. */
	private static final String[] KNOWN_EXTENSIONS = { "abap", "ada", "adb", "ads", "cbl", "cob", "c", "cc", "cpp",
			"cxx", "h", "hh", "hpp", "hxx", "cs", "pas", "dpr", "gs", "gsx", "groovy", "java", "js", "jsx", "mjs", "ts",
			"tsx", "kt", "kts", "m", "mm", "cl", "php", "pls", "pks", "pkb", "plsql", "sql", "py", "rs", "mdl", "slx",
			"swift", "txt", "vb", "xml", "xtend" };

	/** Returns the file extensions (without the dot) of the language's files. */
	public String[] getFileExtensions() {
		return java.util.Arrays.stream(KNOWN_EXTENSIONS).filter(extension -> fromPath("file." + extension) == this)
				.toArray(String[]::new);
	}

	/** Returns the languages whose files may have the path's extension (empty if the extension is unknown). */
	public static java.util.Set<ELanguage> getAllLanguagesForPath(String path) {
		ELanguage language = fromPath(path);
		if (language == null) {
			return java.util.EnumSet.noneOf(ELanguage.class);
		}
		return java.util.EnumSet.of(language);
	}

	/** Returns the language of the file by its extension, or {@code null} if the extension is unknown. */
	public static ELanguage fromPath(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		switch (extension) {
		case "abap":
			return ABAP;
		case "ada": case "adb": case "ads":
			return ADA;
		case "cbl": case "cob":
			return COBOL;
		case "c": case "cc": case "cpp": case "cxx": case "h": case "hh": case "hpp": case "hxx":
			return CPP;
		case "cs":
			return CS;
		case "pas": case "dpr":
			return DELPHI;
		case "gs": case "gsx":
			return GOSU;
		case "groovy":
			return GROOVY;
		case "java":
			return JAVA;
		case "js": case "jsx": case "mjs": case "ts": case "tsx":
			return JAVASCRIPT;
		case "kt": case "kts":
			return KOTLIN;
		case "m":
			return MATLAB;
		case "mm":
			return OBJECTIVE_C;
		case "cl":
			return OPEN_CL;
		case "php":
			return PHP;
		case "pls": case "pks": case "pkb": case "plsql": case "sql":
			return PLSQL;
		case "py":
			return PYTHON;
		case "rs":
			return RUST;
		case "mdl": case "slx":
			return SIMULINK;
		case "swift":
			return SWIFT;
		case "txt":
			return TEXT;
		case "vb":
			return VB;
		case "xml":
			return XML;
		case "xtend":
			return XTEND;
		default:
			return null;
		}
	}

	/** Returns the readable name, e.g. "Objective c" for {@link #OBJECTIVE_C}. */
	public String getReadableName() {
		return name().charAt(0) + name().substring(1).toLowerCase().replace('_', ' ');
	}

	/** Returns whether code of the language has methods (functions, procedures), i.e. it is not data or text. */
	public static boolean languageHasMethods(ELanguage language) {
		switch (language) {
		case ABAP_DDIC:
		case HANA_VIEW:
		case SIMULINK:
		case TEXT:
		case XML:
			return false;
		default:
			return true;
		}
	}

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
