package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves a revision of a repository (commit hash, changeset number, SVN revision ...) to the
 * {@link CommitDescriptor} (branch and timestamp) under which the commit is known in Melnevo.
 * Implementations are obtained from {@link RevisionResolverFactory}.
 */
public interface IRevisionResolver {

	/**
	 * Returns the commit descriptor of the revision, or an empty optional if the revision cannot be resolved (unknown
	 * revision, repository not reachable, missing credentials).
	 */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;
}
