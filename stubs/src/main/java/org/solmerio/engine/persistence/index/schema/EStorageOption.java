// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.EStorageOption (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

/** Options of the store behind an index. */
public enum EStorageOption {

	/** Strings in keys are abbreviated. */
	ABBREVIATE_STRINGS,

	/** The store is included in backups. */
	BACKUP,

	/** The store keeps one version per branch and commit. */
	BRANCHED,

	/** Writes are isolated per commit. */
	COMMIT_ISOLATED,

	/** Values are compressed. */
	COMPRESSED,

	/** The store may be mounted by other projects. */
	CROSS_PROJECT_MOUNTABLE,

	/** Values are encrypted. */
	ENCRYPTED,

	/** The store may be mounted. */
	MOUNTABLE,

	/** Writes are not undone by a rollback. */
	NO_ROLLBACK
}
