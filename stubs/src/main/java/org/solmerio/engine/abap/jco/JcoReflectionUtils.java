// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoReflectionUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

/** Checks for the SAP JCo runtime, which is not shipped with the program. */
public class JcoReflectionUtils {

	/** Name of the native library of the SAP JCo runtime. */
	private static final String JCO_NATIVE_LIBRARY = "sapjco3";

	/** Returns whether the native library of the SAP JCo runtime can be loaded. */
	public static boolean isJCoLibraryLoaded() {
		try {
			System.loadLibrary(JCO_NATIVE_LIBRARY);
			return true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			return false;
		}
	}
}
