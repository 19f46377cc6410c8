package com.melnevo.index.repository.artifactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Decorator that adds an LRU cache for looking up timestamps and a permanent persisted index cache to the delegated
 * {@link ETimestampInterpretationFactory.ITimestampInterpretation} implementation.
 */
public class TimestampCachingDecorator implements ETimestampInterpretationFactory.ITimestampInterpretation {

	/** Number of entries we keep in the in-memory LRU cache. The older entries are discarded. */
	private static final int CACHE_MAXIMUM_ENTRIES = 10_000;

	/** The delegate that actually fetches the timestamp */
	private final ETimestampInterpretationFactory.ITimestampInterpretation delegate;

	private final TimestampResolutionCacheIndex timestampResolutionCacheIndex;

	/**
	 * Empty results are cached in memory too, so a miss is not re-fetched from the delegate until
	 * evicted, but it is never persisted.
	 */
	private final LoadingCache<Pair<String, String>, Optional<Long>> timestampResolutionCache = CacheBuilder
			.newBuilder().maximumSize(CACHE_MAXIMUM_ENTRIES)
			.build(new CacheLoader<Pair<String, String>, Optional<Long>>() {
				@Override
				public Optional<Long> load(Pair<String, String> key) throws Exception {
					// Checked exceptions thrown here reach interpretTimestamp wrapped in an
					// ExecutionException.
					return lookupOrCompute(key);
				}
			});

	/** Create a new Timestamp LRU cache */
	public TimestampCachingDecorator(ETimestampInterpretationFactory.ITimestampInterpretation delegate,
			TimestampResolutionCacheIndex timestampResolutionCacheIndex) {
		this.delegate = delegate;
		this.timestampResolutionCacheIndex = timestampResolutionCacheIndex;
	}

	/**
	 * Interprets the timestamp for the given revision and branch. First tries to look up the value in the internal LRU
	 * cache. If no value was found, tries to look it up in the persisted index cache. If still no value is present, the
	 * timestamp is fetched from the delegated {@link ETimestampInterpretationFactory.ITimestampInterpretation}
	 * instance, and returned and stored in the persisted index cache.
	 */
	@Override
	public Optional<Long> interpretTimestamp(String revision, String branchName) throws RepositoryException {
		try {
			return timestampResolutionCache.get(Pair.createPair(revision, branchName));
		} catch (ExecutionException e) {
			// Unchecked exceptions from the loader arrive as UncheckedExecutionException and are
			// not converted here.
			throw new RepositoryException(e);
		}
	}

	@Override
	public void close() {
		delegate.close();
	}

	private Optional<Long> lookupOrCompute(Pair<String, String> revisionAndBranchName)
			throws StorageException, RepositoryException {
		String revision = revisionAndBranchName.getFirst();
		String branchName = revisionAndBranchName.getSecond();
		// The persisted index is consulted before the delegate, so stored timestamps survive
		// restarts and LRU eviction.
		Long cachedInIndex = timestampResolutionCacheIndex.getTimestamp(revision, branchName);
		if (cachedInIndex != null) {
			return Optional.of(cachedInIndex);
		}

		Optional<Long> interpretedTimestamp = delegate.interpretTimestamp(revision, branchName);
		// Only present values are persisted; absent results are asked of the delegate again in a
		// later session.
		if (interpretedTimestamp.isPresent()) {
			timestampResolutionCacheIndex.storeTimestamp(revision, branchName, interpretedTimestamp.get());
		}
		return interpretedTimestamp;
	}
}
