// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.EIndexAccessMode (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

/** How an analysis step accesses an index. */
public enum EIndexAccessMode {

	/** Only reads the index at the current revision. */
	READ_ONLY,

	/** Reads and writes the index at the current revision. */
	READ_WRITE,

	/** Reads the index at the previous revision. */
	PREVIOUS_REVISION_READ_ONLY,

	/** Reads the index at all parent revisions. */
	ALL_PARENT_REVISIONS_READ_ONLY
}
