package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Issue utilities.
 */
public class IssueUtils {

	/**
	 * Determines the children of an issue. This query is recursive all the way
	 * down to the leaves.
	 *
	 * @param issueId                The id of the issue.
	 * @param projectStorageSystem   The storage system.
	 * @param globalStorageSystem    The storage system.
	 * @return                       The ids of the children issues.
	 */
	public static List<String> determineChildIssues(String issueId, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The query returns only direct children; the recursion below descends through every
		// further level.
		List<String> childrenIssueIds;
		try {
			IssueHistoryIndex issueHistoryIndex = (IssueHistoryIndex) projectStorageSystem
					.openProjectIndex(IssueHistoryIndex.class, null);

			User user = new User("", "", "", "", "");
			childrenIssueIds = IssueMetricQueryUtils.runIssueQueryNow(
					issueHistoryIndex, "parent='" + issueId + "'",
					projectStorageSystem, globalStorageSystem, user);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Query parse and compile failures surface as a server error, while a StorageException
			// propagates unchanged to the caller.
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		List<String> children = new ArrayList<>();
		// The result is depth-first: each child is followed directly by its own descendants. A
		// leaf ends the recursion because its query returns no ids.
		for (String childIssueId : childrenIssueIds) {
			children.add(childIssueId);
			children.addAll(determineChildIssues(childIssueId, projectStorageSystem, globalStorageSystem));
		}

		return children;
	}

}
