// Stand-in for the host engine's org.solmerio.engine.index.shared.ECommitType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's ECommitType. */
public enum ECommitType {

	/** Blacklist commit. */
	BLACKLIST_COMMIT,

	/** Code commit. */
	CODE_COMMIT,

	/** Code review. */
	CODE_REVIEW,

	/** External analysis. */
	EXTERNAL_ANALYSIS;
}
