// Stand-in for the host engine's org.solmerio.engine.index.shared.ERepositoryChangeType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's ERepositoryChangeType. */
public enum ERepositoryChangeType {

	/** Add. */
	ADD,

	/** Delete. */
	DELETE,

	/** Edit. */
	EDIT,

	/** External analysis upload. */
	EXTERNAL_ANALYSIS_UPLOAD,

	/** The element was copied or moved from another path. */
	ORIGIN_CHANGE;
}
