package com.melnevo.index.repository.artifact_store;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Triple;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Decorates a given IRevisionInterpretation wil ensure that the same revisions (and timestamps) are only resolved once.
 *
 * It first checks a cache of previous resolution results, and only if the revision hasn't been previously resolved,
 * will it delegate to the wrapped IRevisionInterpretation. Actual resolution results will then be
 * reused: first they will be stored on the ArtifactStoreCommitResolutionCacheIndexBase (so they can be reused for subsequent
 * update runs) and stored in the local cache of previously obtained results.
 */
public class CommitCachingDecorator implements IRevisionInterpretation {

	/**
	 * Bounds the in-memory cache so a long update run cannot grow it without limit; evicted
	 * entries are still found in the cache index on the next lookup.
	 */
	private static final int CACHE_MAXIMUM_ENTRIES = 10000;

	private final IRevisionInterpretation delegate;
	private final String foreignRepositoryIdentifier;

	private final ArtifactStoreCommitResolutionCacheIndexBase artifactoryCommitResolutionCacheIndex;

	// We use a LoadingCache here to ensure that concurrent threads converting the same revision don't all have to go
	// through the revision conversion logic by simply waiting for the first thread to complete and then reusing the
	// result of that conversion.
	private final LoadingCache<Triple<String, String, String>, Optional<CommitDescriptor>> timestampResolutionCache =
			CacheBuilder.newBuilder().maximumSize(CACHE_MAXIMUM_ENTRIES).build(new CacheLoader<>() {
				@Override
				public Optional<CommitDescriptor> load(
						Triple<String, String, String> key) throws Exception {
						// Runs at most once per key at a time; other threads asking for the same
						// key block until this result is ready.
						return lookupOrCompute(key);
					}
			});

	/**
	 * @param foreignRepositoryIdentifier                unique ID of the repository to resolve timestamps for
	 *                                                   (will be combined with the revision when looking up/storing
	 *                                                   resolution results from the index)
	 * @param artifactoryCommitResolutionCacheIndex      index implementation used to store and look up previous
	 *                                                   resolution results
	 */
	public CommitCachingDecorator(IRevisionInterpretation delegate, String foreignRepositoryIdentifier,
								  ArtifactStoreCommitResolutionCacheIndexBase artifactoryCommitResolutionCacheIndex) {
		this.delegate = delegate;
		this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
		this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
	}

	/**
	 * This method returns the timestamp for a given revision and (optional) branch name.
	 *
	 * The timestamp resolution follows this order:
	 * 1. check a local cache of pre-resolved timestamps (kept during a single update run, might exist for several
	 * repositories)
	 * 2. lookup the cache index to see if the required revision is already contained
	 * 3. delegate to the wrapped run-time resolver
	 *
	 * All revisions looked up and the generated timestamps from step 3, are saved in a local cache and in the cache
	 * index (if contained in the cache index already, the step will be skipped).
	 *
	 * @param revision which revision to lookup.
	 * @param branchName where revision is located, might be empty (see Artifactory Timestamp Statements).
	 * @return an Optional.empty() if interpretation failed (e.g. it's an invalid revision format, or the revision does
	 * not exist), otherwise the resolved commit.
	 */
	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		try {
			// The key includes the repository ID, so equal revision and branch strings from
			// different repositories never share an entry. An empty Optional is cached too, so an
			// unresolvable revision is not retried while it stays in the cache.
			return this.timestampResolutionCache.get(Triple.of(foreignRepositoryIdentifier, revision, branchName));
		} catch (ExecutionException e) {
			// Checked exceptions from lookupOrCompute, such as StorageException or
			// RepositoryException, arrive wrapped in ExecutionException and are rewrapped here.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Close this interpretation and call {@link IRevisionInterpretation#close()} of the decorated resolver.
	 */
	@Override
	public void close() {
		this.delegate.close();
	}

	/**
	 * Checks the persistent index before the delegate, so work done in earlier update runs is
	 * reused.
	 */
	private Optional<CommitDescriptor> lookupOrCompute(
			Triple<String, String, String> revisionAndBranchName) throws StorageException, RepositoryException {
		String foreignRepositoryId = revisionAndBranchName.getLeft();
		String revision = revisionAndBranchName.getMiddle();
		String branchName = revisionAndBranchName.getRight();

		// first perform cache lookup for revision
		CommitDescriptor cachedInIndex = this.artifactoryCommitResolutionCacheIndex
				.getCommit(foreignRepositoryId, revision, branchName);
		// A null from the index means the key was never stored, and then the delegate is asked.
		if (cachedInIndex != null) {
			return Optional.of(cachedInIndex);
		}

		// fully resolve timestamp for revision
		Optional<CommitDescriptor> interpretedTimestamp = this.delegate.interpretRevision(revision, branchName);

		// if the revision could be interpreted, then store the value in the cache
		if (interpretedTimestamp.isPresent()) {
			// Only successful results are persisted, so a revision that failed to resolve is
			// retried in a later update run.
			this.artifactoryCommitResolutionCacheIndex
					.storeCommit(foreignRepositoryId, revision, branchName, interpretedTimestamp.get());
		}

		return interpretedTimestamp;
	}
}
