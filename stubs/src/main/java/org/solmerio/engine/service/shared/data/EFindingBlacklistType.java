// Stand-in for the host engine's org.solmerio.engine.service.shared.data.EFindingBlacklistType (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** Stand-in for the engine's EFindingBlacklistType. */
public enum EFindingBlacklistType {

	/** False positive. */
	FALSE_POSITIVE,

	/** Toleration. */
	TOLERATION;
}
