/*
 * Memoizes module lookups by URI in front of a service client: the first request for a URI goes
 * through the cache loader to the client, later requests reuse the stored module, and server
 * errors from the loader are unwrapped for the caller.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;

import java.util.concurrent.ExecutionException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Caches Polarion Modules to reduce the number of requests to the Polarion server. */
public class PolarionModuleCache {

	/** The maximum number of items cached. */
	private static final int MAXIMUM_CACHE_SIZE = 10000;

	private final LoadingCache<String, Module> cache;

	public PolarionModuleCache(PolarionServiceClient client) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(MAXIMUM_CACHE_SIZE)
				.concurrencyLevel(1)
				.build(new CacheLoader<>() {
					@Override
					public @NonNull Module load(@NonNull String moduleUri) throws PolarionServerException {
						// Guava does not store a failed load, so the next request for that URI
						// asks the client again.
						return client.getModuleByUri(moduleUri);
					}
				});
	}

	/** Returns the module for the given URI. */
	public Module getModuleByUri(String moduleUri) throws PolarionServerException {
		try {
			return cache.get(moduleUri);
		} catch (ExecutionException e) {
			// Checked loader exceptions arrive wrapped in ExecutionException, so the server error
			// is rethrown unwrapped and callers see the client's own exception type.
			if (e.getCause() instanceof PolarionServerException serverException) {
				throw serverException;
			}

			return CCSMAssert.fail("Unexpected Exception while fetching module for URI: %s"
					.formatted(moduleUri), e.getCause());
		}
	}
}
