package com.melnevo.index.utils;

import com.melnevo.index.issues.IssueIndexBase;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Utility class for issue-related queries and calculations
 */
public class IssueUtils {

	/**
	 * Determines all recursive children of the issue with the given {@link MelnevoIssue.MelnevoIssueId issueId}
	 */
	public static List<MelnevoIssue.MelnevoIssueId> determineChildIssues(
			MelnevoIssue.MelnevoIssueId underlyingMelnevoIssueId,
			SchemaAwareStorageSystem storageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return determineChildIssues(underlyingMelnevoIssueId, storageSystem, globalStorageSystem, true);
	}

	/**
	 * Determines the children of the issue with the given {@link MelnevoIssue.MelnevoIssueId issueId}, recursively
	 * if {@code recursive} is set.
	 */
	public static List<MelnevoIssue.MelnevoIssueId> determineChildIssues(
			MelnevoIssue.MelnevoIssueId underlyingMelnevoIssueId,
			SchemaAwareStorageSystem storageSystem,
			SchemaAwareStorageSystem globalStorageSystem,
			boolean recursive) throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> childrenIssueIds;
		try {
			// Children are found by querying issue history for issues whose parent field equals
			// this issue's external ID on the same connector.
			IssueHistoryIndex issueHistory = storageSystem.openProjectIndex(IssueHistoryIndex.class, null);

			// The query runs with a user whose fields are all empty strings.
			User user = new User("", "", "", "", "");
			childrenIssueIds = QueryableEntityUtils.runIssueQueryNow(
					// Cast IKeyedObjectIndex because of generics in field declaration of QueryableEntityUtils
					(IKeyedObjectIndex) issueHistory,
					String.format("%s='%s' and connector='%s'", "parent",
							underlyingMelnevoIssueId.getExternalId(),
							underlyingMelnevoIssueId.getConnectorId()),
					storageSystem,
					globalStorageSystem,
					user,
					MelnevoIssue.MelnevoIssueId::fromInternalId
			);
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}
		// Non-recursive mode returns only direct children, as the query produced them.
		if (!recursive) {
			return childrenIssueIds;
		}

		// Depth-first order: each child is followed by all its descendants, e.g. A with children B
		// (child C) and D gives B, C, D. A cycle in parent links would recurse without end.
		List<MelnevoIssue.MelnevoIssueId> children = new ArrayList<>();
		for (MelnevoIssue.MelnevoIssueId child : childrenIssueIds) {
			children.add(child);
			children.addAll(determineChildIssues(child, storageSystem, globalStorageSystem, recursive));
		}
		return children;
	}

	/**
	 * Returns a single {@link MelnevoIssue} for the given {@code internalOrExternalId}.
	 *
	 * @param internalOrExternalId        internal or external ID
	 * @param internalIdExpected          whether the given ID is expected to be an internal ID, in which case it contains the
	 *                                    connector ID at the beginning.
	 * @return The only issue in the given {@code index} for the given connector and external ID.
	 * @throws WebApplicationException If there is more than one issue for the given connector and external ID.
	 */
	public static <T extends MelnevoIssue> Optional<T> getSingleIssueForId(IssueIndexBase<T> index, String internalOrExternalId, boolean internalIdExpected)
			throws StorageException, WebApplicationException {
		List<T> matchingIssues = index.getIssuesForInternalOrExternalId(internalOrExternalId, internalIdExpected);
		return getSingleIssueOrThrowException(internalOrExternalId, matchingIssues);
	}

	/**
	 * Returns a single {@link T} for the given {@code internalOrExternalId}.
	 *
	 * @param internalOrExternalId        internal or external ID
	 * @param internalIdExpected          whether the given ID is expected to be an internal ID, in which case it contains the
	 *                                    connector ID at the beginning.
	 * @return The only issue in the given {@code index} for the given connector and external ID.
	 * @throws WebApplicationException If there is more than one issue for the given connector and external ID.
	 */
	public static <T extends MelnevoIssue> Optional<T> getSingleIssueHistoryForId(IssueHistoryIndexBase<T> historyIndex, IssueIndexBase<T> issueIndex, String internalOrExternalId, boolean internalIdExpected) throws StorageException, WebApplicationException {
		// Candidate IDs come from the issue index, but snapshots are read from the history index;
		// candidates without a history entry are skipped.
		List<MelnevoIssue.MelnevoIssueId> matchingIds = issueIndex.getPossibleIds(internalOrExternalId, internalIdExpected);
		List<T> matchingIssues = new ArrayList<>(matchingIds.size());
		for (MelnevoIssue.MelnevoIssueId possibleMatch : matchingIds) {
			T issueSnapshot = historyIndex.getById(possibleMatch);
			if (issueSnapshot != null) {
				matchingIssues.add(issueSnapshot);
			}
		}
		return getSingleIssueOrThrowException(internalOrExternalId, matchingIssues);
	}

	/**
	 * Empty yields no result; more than one match is a conflict instead of an arbitrary pick.
	 */
	private static <T extends MelnevoIssue> Optional<T> getSingleIssueOrThrowException(String internalOrExternalId, List<T> issues) {
		if (issues.isEmpty()) {
			return Optional.empty();
		}

		if (issues.size() > 1) {
			throw multipleIssuesForExternalIdException(internalOrExternalId, issues);
		}

		return Optional.of(issues.get(0));
	}

	private static WebApplicationException multipleIssuesForExternalIdException(String externalId,
			Iterable<? extends MelnevoIssue> foundIssues) {
		// Lists the connector of every match so the conflict message shows which connectors share
		// the ID.
		String connectors = StreamSupport.stream(foundIssues.spliterator(), false)
				.map(MelnevoIssue::getId)
				.map(MelnevoIssue.MelnevoIssueId::getConnectorId)
				.collect(Collectors.joining(", "));

		return new WebApplicationException(
				String.format("There exist multiple issues from different connectors (%s) with ID '%s'",
						connectors, externalId), Response.Status.CONFLICT);
	}
}
