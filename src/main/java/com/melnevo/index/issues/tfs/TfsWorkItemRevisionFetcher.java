package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.scheduling.IHttpRequestScheduler;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Fetches all revisions of a work item page by page, one request at a time.
 */
public class TfsWorkItemRevisionFetcher {
	private final IWorkItemRestClient workItemRestClient;
	private final IHttpRequestScheduler requestScheduler;

	/**
	 * Constructor
	 *
	 * @param workItemRestClient workItemRestClient
	 * @param requestScheduler   requestScheduler
	 */
	public TfsWorkItemRevisionFetcher(IWorkItemRestClient workItemRestClient,
									  IHttpRequestScheduler requestScheduler) {
		this.workItemRestClient = workItemRestClient;
		this.requestScheduler = requestScheduler;
	}

	/**
	 * Fetches the history of the work item with the given id and returns the
	 * resulting list of revisions.
	 */
	public List<TfsWorkItem> getRevisionsForIssue(String id, String expandOption) throws BugTrackerException {
		List<TfsWorkItem> revisions = new ArrayList<>();
		try {
			int skip = 0;
			while (true) {
				// Each request asks for the revisions after the first skip ones, so skip must grow
				// by exactly the number received to avoid gaps or duplicates.
				List<TfsWorkItem> result = requestScheduler
						.schedule(workItemRestClient.getWorkItemRevision(id, skip, expandOption)).getWorkItems();

				revisions.addAll(result);

				// An empty page is the only end condition; a server that never returns an empty
				// page would keep this loop running.
				if (result.isEmpty()) {
					break;
				}
				// Example: pages of 200, 200 and 37 give skip values 0, 200, 400 and 437, and the
				// fourth request returns nothing.
				skip += result.size();
			}
		} catch (ServiceCallException e) {
			throw new BugTrackerException(
					String.format("Fetching the revisions of the work item with the id %s failed", id), e);
		}
		return revisions;
	}
}
