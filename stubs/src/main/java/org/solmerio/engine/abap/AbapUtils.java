// Stand-in for the host engine's org.solmerio.engine.abap.AbapUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Utility methods for ABAP. */
public class AbapUtils {

	/** The encoding of the ABAP sources the exports contain. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** The ABAP representation of {@code true}; {@code false} is blank. */
	private static final char ABAP_TRUE = 'X';

	/** Returns the boolean of an ABAP flag ('X' is true). */
	public static boolean toBoolean(char abapFlag) {
		return abapFlag == ABAP_TRUE;
	}

	/** Returns the ABAP flag of the boolean: "X" or "". */
	public static String toAbapBool(boolean value) {
		if (value) {
			return String.valueOf(ABAP_TRUE);
		}
		return "";
	}

	/**
	 * Returns the element of the file at the path, named in the abapGit layout ({@code <name>.<type>[.<part>].abap},
	 * a namespace {@code /NS/} written as {@code #ns#}); {@code null} if the file is named otherwise or of an unknown
	 * type.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String path) {
		String[] parts = UniformPathUtils.getElementName(path).split("\\.");
		if (parts.length < 3) {
			return null;
		}
		EAbapObjectType type = EnumUtils.valueOfIgnoreCase(EAbapObjectType.class, parts[1]);
		if (type == null) {
			return null;
		}
		return new UniqueAbapElementName(type, parts[0].replace('#', '/'));
	}

	/**
	 * Returns whether the uniform path is in the layout of the ABAP exporter. This stand-in knows no exporter layout:
	 * every path is taken to be in the abapGit layout already.
	 */
	public static boolean isExporterPathFormat(String uniformPath) {
		return false;
	}

	/** Returns the abapGit path of the exporter path (this stand-in knows no exporter layout: the path itself). */
	public static String convertExporterPathToAbapGitPath(String uniformPath) {
		return uniformPath;
	}

	/** Returns the exporter path of the abapGit path (this stand-in knows no exporter layout: the path itself). */
	public static String convertAbapGitPathToExporterPath(String uniformPath) {
		return uniformPath;
	}
}
