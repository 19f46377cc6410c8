// Stand-in for the host engine's org.solmerio.engine.abap.AbapUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

/** Utility methods for ABAP. */
public class AbapUtils {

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
}
