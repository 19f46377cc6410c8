// Stand-in for the host engine's org.solmerio.engine.core.logging.LoggingUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/** Set-up of the logging (log4j API; without a log4j implementation its simple console logger is used). */
public class LoggingUtils {

	/** Marks log messages about interactions with external systems (e.g. votes on code review platforms). */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");

	/** Level of the simple console logger unless set otherwise by the system property. */
	private static final String DEFAULT_LEVEL = "INFO";

	/** Sets up logging to the console for a command line tool, at level INFO unless configured otherwise. */
	public static void initLogger() {
		if (System.getProperty("log4j2.simplelogLevel") == null) {
			System.setProperty("log4j2.simplelogLevel", DEFAULT_LEVEL);
		}
		if (System.getProperty("log4j2.simplelogShowDateTime") == null) {
			System.setProperty("log4j2.simplelogShowDateTime", "true");
		}
	}
}
