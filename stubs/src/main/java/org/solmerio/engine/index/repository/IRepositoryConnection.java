// Stand-in for the host engine's org.solmerio.engine.index.repository.IRepositoryConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** An open connection to a repository: its commit graph, the changes and the content of its revisions. */
public interface IRepositoryConnection extends AutoCloseable {

	/** Returns a description of the repository's location for users (e.g. its URL). */
	String getLocationDescription() throws RepositoryException;

	/** Adds the repository's commits that the commit tree does not know yet to it. */
	CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/** Returns the changes from the parent revision (may be {@code null} for the first one) to the revision. */
	RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException;

	/** Returns the paths of all files of the revision. */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/** Returns the contents of the files at the paths in the revision. */
	List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException;

	/** Returns the author and the commit message of the revision. */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException;

	/** Returns whether the commit tree has to be expanded before changes are read. */
	default boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		return true;
	}

	/** Records whether the commit tree has to be expanded on the next run. */
	default void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		// nothing to record by default
	}

	/** Returns whether forks inherit the information of the commit they fork from. */
	default boolean shouldInheritForkInformation() {
		return false;
	}

	/** Returns whether contents read from this connection should be cached. */
	default boolean shouldCacheContent() {
		return false;
	}

	/** Returns the identifier of the revision shown to users. */
	default String getRevisionIdentifier(CommitTreeRevision revision) {
		return revision.getRevision();
	}

	/** Returns whether the repository's last garbage collection was before the threshold. */
	default boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		return false;
	}

	/** Records that the repository was garbage collected now. */
	default void storeGarbageCollectionNow() throws StorageException {
		// nothing to record by default
	}

	/** Closes the connection. */
	@Override
	void close() throws RepositoryException;
}
