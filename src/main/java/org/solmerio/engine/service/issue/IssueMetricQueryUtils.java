package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

public class IssueMetricQueryUtils {

	/**
	 * For the given history index and storage systems, returns a trend for the given query string from the given
	 * start to the end date. The given trend query string is the content of a trend query node of the custom query
	 * syntax.
	 */
	public static <T> PairList<Long, Double> getIssueTrend(KeyedObjectIndexBase<T> historyIndex,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			String trendQueryString, long startDateTimestamp, long endDateTimestamp, User currentUser)
			throws StorageException, BadRequestException {

		// prevent the end date from getting too large
		endDateTimestamp = Math.min(endDateTimestamp, System.currentTimeMillis());

		try {
			PairList<Long, Double> trend = QueryEngine.selectTrend(historyIndex, trendQueryString, startDateTimestamp,
					endDateTimestamp, getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));

			// add final timestamp to end date if it is not present
			int lastIndex = trend.size() - 1;
			// The last value is repeated at the end date so the trend spans the whole requested
			// range. For example, a last point at 100 with value 5 and an end of 200 adds (200,
			// 5). An empty trend stays empty.
			if (!trend.isEmpty() && trend.getFirst(lastIndex) < endDateTimestamp) {
				trend.add(endDateTimestamp, trend.getSecond(lastIndex));
			}

			return trend;
		} catch (QueryCompilationException | QueryParsingException e) {
			// Query parse and compile errors are reported to the client as a bad request that
			// carries the message.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes a query for an index at the given timestamp.
	 * 
	 * @param index                The index the query will be run for.
	 * @param query                Query string.
	 * @param observationTimestamp The timestamp at which the query is evaluated.
	 * @param projectStorageSystem Project storage implementation.
	 * @param globalStorageSystem  Global storage implementation.
	 * @param requestingUser       The user the query is run for.
	 */
	public static <T> List<String> runIssueQuery(KeyedObjectIndexBase<T> index, String query, long observationTimestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User requestingUser) throws StorageException, QueryParsingException, QueryCompilationException {

		return QueryEngine.selectIds(index, query, observationTimestamp,
				getPreprocessors(globalStorageSystem, projectStorageSystem, requestingUser));
	}

	/**
	 * Executes a query for an index at the current time.
	 * 
	 * @param index                The index the query will be run for.
	 * @param query                Query string.
	 * @param projectStorageSystem Project storage implementation.
	 * @param globalStorageSystem  Global storage implementation.
	 * @param requestingUser       The user the query is run for.
	 */
	public static <T> List<String> runIssueQueryNow(KeyedObjectIndexBase<T> index, String query,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User requestingUser) throws StorageException, QueryParsingException, QueryCompilationException {

		// This evaluates the query at the current wall-clock time.
		return runIssueQuery(index, query, System.currentTimeMillis(), projectStorageSystem, globalStorageSystem,
				requestingUser);
	}

	private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, User currentUser) {
		List<IQueryPreprocessor> preprocessors = new ArrayList<>();
		// Preprocessors are returned in this order: group expansion, then current user, then
		// baseline. Each is built from the storage system or user it needs.
		preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
		preprocessors.add(new CurrentUserPreprocessor(currentUser));
		preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
		return preprocessors;
	}

}
