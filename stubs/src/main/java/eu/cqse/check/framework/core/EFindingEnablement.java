// Stand-in for the host engine's eu.cqse.check.framework.core.EFindingEnablement (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** Stand-in for the engine's EFindingEnablement. */
public enum EFindingEnablement {

	/** Off. */
	OFF,

	/** Auto. */
	AUTO,

	/** Red. */
	RED,

	/** Yellow. */
	YELLOW;
}
