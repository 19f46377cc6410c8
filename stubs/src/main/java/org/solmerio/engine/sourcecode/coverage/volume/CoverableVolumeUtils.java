// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Switches of the coverable volume computation. This stand-in always computes the coverable lines from the parsed
 * code (it neither takes them from coverage reports nor filters C/C++ lines by the report).
 */
public class CoverableVolumeUtils {

	/** Returns whether the coverable lines of files of the language are taken from the coverage reports. */
	public static boolean useCoverableLinesFromCoverageReports(ELanguage language) {
		return false;
	}

	/** Returns whether the coverable lines of the C/C++ file are restricted to the lines the reports know. */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		return false;
	}
}
