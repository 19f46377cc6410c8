// Stand-in for the host engine's org.solmerio.engine.core.logging.ELogLevel (not part of this program): only the members this program calls.
package org.solmerio.engine.core.logging;

/** Stand-in for the engine's ELogLevel. */
public enum ELogLevel {

	/** Error. */
	ERROR,

	/** Info. */
	INFO,

	/** Warn. */
	WARN;
}
