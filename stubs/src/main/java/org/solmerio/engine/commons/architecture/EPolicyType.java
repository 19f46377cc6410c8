// Stand-in for the host engine's org.solmerio.engine.commons.architecture.EPolicyType (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.architecture;

/** Stand-in for the engine's EPolicyType. */
public enum EPolicyType {

	/** Dependencies are allowed. */
	ALLOW,

	/** Dependencies are forbidden. */
	DENY,

	/** Dependencies are forbidden, except for the ones listed as tolerated. */
	TOLERATE_EXPLICIT;
}
