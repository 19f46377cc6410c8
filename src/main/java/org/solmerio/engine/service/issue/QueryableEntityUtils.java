package org.solmerio.engine.service.issue;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.SupplierWithException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Trait Implementation providing helper methods for queryable entities.
 */
public class QueryableEntityUtils {

	/**
	 * Returns the trend of spec items matching the given query, their counts
	 * and the percentage of test matching query items (that are annotation
	 * references of the spec item) in the respective time points using sampling.
	 * 
	 * @param historyIndex
	 *            the history index to query on.
	 * @param projectStorageSystem
	 *            the project storage system to use.
	 * @param globalStorageSystem
	 *            the global storage system to use.
	 * @param queryString
	 *            the query string to apply.
	 * @param start
	 *            beginning of the query interval.
	 * @param end
	 *            end of the query interval.
	 * @param currentUser
	 *            the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @return pairs of time points and counts.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * 
	 * @param <T>
	 *            the entry type of the index.
	 * @throws BadRequestException
	 *             if the query could not be processed
	 */
	public static <T> PairList<Long, SpecItemTrendItem> getSpecItemTrend(IKeyedObjectIndex<T> historyIndex,
					SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
					String queryString, long start, long end, User currentUser) throws StorageException, BadRequestException {
		// The collector is told which field holds the spec item's test references, from which the
		// matching percentage is computed.
		SpecItemTrendCollector trendCollector = new SpecItemTrendCollector("testReferences");

		return getTrendWithErrorHandling(historyIndex, projectStorageSystem, globalStorageSystem, queryString, start, end, currentUser,
						trendCollector);
	}

	/**
	 * Returns the count of issues matching the given query in the respective
	 * time points using sampling.
	 * 
	 * @param historyIndex
	 *            the history index to query on.
	 * @param projectStorageSystem
	 *            the project storage system to use.
	 * @param globalStorageSystem
	 *            the global storage system to use.
	 * @param queryString
	 *            the query string to apply.
	 * @param start
	 *            beginning of the query interval.
	 * @param end
	 *            end of the query interval.
	 * @param currentUser
	 *            the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @return pairs of time points and counts.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * @throws BadRequestException
	 *             if the query could not be processed
	 */
	public static <T> PairList<Long, Double> getIssueTrend(IKeyedObjectIndex<T> historyIndex,
					SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, String queryString,
					long start, long end, User currentUser) throws StorageException, BadRequestException {

		CountBasedTrendCollector trendCollector = new CountBasedTrendCollector();

		return getTrendWithErrorHandling(historyIndex, projectStorageSystem, globalStorageSystem, queryString,
				start, end, currentUser, trendCollector);
	}

	/**
	 * Returns the trend (of spec items or issues) matching the given query in the respective
	 * time points using sampling.
	 * 
	 * @param historyIndex
	 *            the history index to query on.
	 * @param projectStorageSystem
	 *            the project storage system to use.
	 * @param globalStorageSystem
	 *            the global storage system to use.
	 * @param queryString
	 *            the query string to apply.
	 * @param start
	 *            beginning of the query interval.
	 * @param end
	 *            end of the query interval.
	 * @param currentUser
	 *            the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @return pairs of time points and counts.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * @throws BadRequestException
	 *             if the query could not be processed
	 */
	private static <S, T> PairList<Long, T> getTrendWithErrorHandling(IKeyedObjectIndex<S> historyIndex,
					SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, String queryString,
					long start, long end, User currentUser, ITrendCollector<T> trendCollector) throws StorageException {
		// Clamps the interval so sampling never asks for time points in the future; an end already
		// in the past is kept as given.
		end = Math.min(end, System.currentTimeMillis());

		try {
			return QueryEngine.selectTrend(
					historyIndex, queryString, start, end,
					getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser), trendCollector);

		} catch (QueryCompilationException | QueryParsingException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a query on the history index and returns the resulting keys without storage exceptions caught
	 * 
	 * @param index            the history index to query on.
	 * @param query            the query string to apply.
	 * @param timestamp
	 *            query the latest entries before this timestamp.
	 * @param projectStorageSystem
	 *            the project storage system to use.
	 * @param globalStorageSystem
	 *            the global storage system to use.
	 * @param currentUser
	 *            the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @param mapper
	 *            a function to transform the string to U.
	 * @return a list of keys.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * @throws QueryParsingException
	 *             if the query could not be interpreted
	 * @throws QueryCompilationException
	 *             if a problem occurs while processing the query.
	 */
	public static <T, U> List<U> runIssueQuery(IKeyedObjectIndex<T> index,
					String query, long timestamp, SchemaAwareStorageSystem projectStorageSystem,
					SchemaAwareStorageSystem globalStorageSystem, User currentUser, Function<? super String, ? extends U> mapper)
					throws StorageException, QueryParsingException, QueryCompilationException {
		return CollectionUtils.map(QueryEngine.selectIds(index, query, timestamp,
				getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser)), mapper);
	}

	/**
	 * Runs a query on the history index at the current timestamp and returns the resulting keys without storage exceptions caught
	 * 
	 * @param index            the history index to query on.
	 * @param query            the query string to apply.
	 * @param projectStorageSystem
	 *            the project storage system to use.
	 * @param globalStorageSystem
	 *            the global storage system to use.
	 * @param currentUser
	 *            the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @param mapper
	 *            a function to transform the string to U.
	 * @return a list of keys.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * @throws QueryParsingException
	 *             if the query could not be interpreted
	 * @throws QueryCompilationException
	 *             if a problem occurs while processing the query.
	 */
	public static <T, U> List<U> runIssueQueryNow(IKeyedObjectIndex<T> index,
					String query, SchemaAwareStorageSystem projectStorageSystem,
					SchemaAwareStorageSystem globalStorageSystem, User currentUser, Function<? super String, ? extends U> mapper)
					throws StorageException, QueryParsingException, QueryCompilationException {
		return runIssueQuery(index, query, System.currentTimeMillis(), projectStorageSystem, globalStorageSystem, currentUser, mapper);
	}

	/** Returns the list of preprocessors to apply. */
	private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
					SchemaAwareStorageSystem projectStorageSystem, User currentUser) {
		List<IQueryPreprocessor> preprocessors = new ArrayList<>();
		preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
		preprocessors.add(new CurrentUserPreprocessor(currentUser));
		preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
		return preprocessors;
	}

	/**
	 * Performs a query on the given {@link IKeyedObjectIndex} and returns the
	 * sorted list of keys of the matching entries.
	 * <p>
	 * If the query string is empty, return a list of all available keys (no query execution needed)
	 *
	 * @param <T>                  the type of elements in the index.
	 * @param <U>                  the type of key.
	 * @param query                the query to use.
	 * @param keyContext           the context needed to get all keys and transform strings to keys.
	 * @param historyIndex         the index for the objects queried.
	 * @param timestamp            query the latest entries before this timestamp.
	 * @param projectStorageSystem the project storage system to use.
	 * @param globalStorageSystem  the global storage system to use.
	 * @param user                 the current user, relevant for the {@link CurrentUserPreprocessor}.
	 * @return a list of the relevant keys of the matching elements in order.
	 * @throws StorageException
	 *             if a problem occurs while accessing the storage system.
	 * @throws QueryParsingException
	 *             if the query could not be interpreted
	 * @throws QueryCompilationException
	 *             if a problem occurs while processing the query.
	 */
	public static <T, U extends Comparable<U>> List<U> performQueryWithEmptyHandling(String query, KeyContext<U> keyContext,
					IKeyedObjectIndex<T> historyIndex, long timestamp, CommitResolvingStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User user)
					throws StorageException, QueryCompilationException, QueryParsingException {

		List<U> issueIds;
		// An empty query means every key; the query engine is skipped and all keys come from the
		// context's supplier, so the timestamp and user are then ignored.
		if (query.isEmpty()) {
			issueIds = keyContext.getAllKeysSupplier().get();
		} else {

			// Matched ids come back as strings and are turned into typed keys before sorting, so
			// the order follows U's natural ordering and not string order.
			issueIds = CollectionUtils.map(QueryEngine.selectIds(historyIndex, query, timestamp,
							getPreprocessors(globalStorageSystem, projectStorageSystem, user)), keyContext.getStringToKeyConverter());
		}

		// Both branches are sorted the same way, so callers get a stable order whether or not a
		// query was given.
		return CollectionUtils.sort(issueIds);
	}

	/** This holds the methodology how to get all keys and transform a key in string form to a key object (of type U). */
	public static class KeyContext<K> {

		/** Result of getAllKeys. */
		private final SupplierWithException<List<K>, StorageException> allKeysSupplier;

		/** Method mapping from String to Key. */
		private final Function<String, K> stringToKeyConverter;

		/**
		 * Both arguments are checked at construction so a missing supplier or converter fails here
		 * and not only when a query runs.
		 */
		public KeyContext(
				@NonNull SupplierWithException<List<K>, StorageException> allKeysSupplier,
				@NonNull Function<String, K> stringToKeyConverter) {
			CCSMAssert.isNotNull(allKeysSupplier, () -> String.format("Expected \"%s\" to be not null", "allKeysSupplier"));
			CCSMAssert.isNotNull(stringToKeyConverter,
					() -> String.format("Expected \"%s\" to be not null", "stringToKeyConverter"));

			this.allKeysSupplier = allKeysSupplier;
			this.stringToKeyConverter = stringToKeyConverter;
		}

		private SupplierWithException<List<K>, StorageException> getAllKeysSupplier() {
			return allKeysSupplier;
		}

		private Function<String, K> getStringToKeyConverter() {
			return stringToKeyConverter;
		}
	}

}
