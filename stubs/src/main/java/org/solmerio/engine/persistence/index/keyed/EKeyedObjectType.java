// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.EKeyedObjectType (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

/** Stand-in for the engine's EKeyedObjectType. */
public enum EKeyedObjectType {

	/** Date. */
	DATE,

	/** Number. */
	NUMBER,

	/** String. */
	STRING,

	/** String list. */
	STRING_LIST;
}
