// Stand-in for the host engine's org.solmerio.engine.index.resource.utils.EResourceType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.utils;

/** Stand-in for the engine's EResourceType. */
public enum EResourceType {

	/** Container. */
	CONTAINER,

	/** File. */
	FILE,

	/** Unknown. */
	UNKNOWN;
}
