// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EConfigVisibility (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's EConfigVisibility. */
public enum EConfigVisibility {

	/** Default. */
	DEFAULT,

	/** Advanced. */
	ADVANCED,

	/** Expert. */
	EXPERT;
}
