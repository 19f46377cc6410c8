package com.melnevo.index.gitbridge.abap.code_inspector;

import org.solmerio.lib.commons.string.StringUtils;

/** Names of the SAP Code Inspector results files stored next to the ABAP elements in the Git repository. */
public class CodeInspectorGitUtils {

	/** The extension of the results files, appended to the element's file name. */
	private static final String CODE_INSPECTOR_FILE_EXTENSION = ".sci.json";

	/** Returns the name of the results file of the ABAP element at the path. */
	public static String buildCodeInspectorFileName(String abapElementPath) {
		// For example, "src/zprog.abap" becomes "src/zprog.abap.sci.json".
		return abapElementPath + CODE_INSPECTOR_FILE_EXTENSION;
	}

	/** Returns the path of the ABAP element whose results are in the file with the name. */
	public static String buildAbapFileName(String codeInspectorFileName) {
		// This is the inverse of buildCodeInspectorFileName, so "src/zprog.abap.sci.json" gives
		// "src/zprog.abap".
		return StringUtils.stripSuffix(codeInspectorFileName, CODE_INSPECTOR_FILE_EXTENSION);
	}
}
