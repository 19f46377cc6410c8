/*
 * Adapts GitHub pull requests, fetched through the egit PullRequestService, to the generic
 * merge-request model of the base provider. It lists the open pull requests of one repository or
 * loads a single one by number. Each pull request is wrapped in an adapter that maps its GitHub
 * state, number, head and base to the generic identifier, status, source and target branches. It
 * also answers whether a pull request comes from a repository other than its base. IOExceptions
 * from the client are rethrown as ServiceCallException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.PullRequestService;

public class GitHubMergeRequestProvider extends MergeRequestProvider<PullRequest> {

	/**
	 * "open" is both the state filter sent to the list call and the state compared against in
	 * getStatus.
	 */
	private static final String OPEN_STATE = "open";
	private static final String CLOSED_STATE = "closed";

	private final String repositoryName;
	private final PullRequestService pullRequestService;

	public GitHubMergeRequestProvider(String repositoryName, GitHubClient client) {
		this.repositoryName = repositoryName;
		this.pullRequestService = new PullRequestService(client);
	}

	@Override
	protected List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			// Only open pull requests are listed; the repository name is parsed in "owner/name"
			// form on every call.
			return pullRequestService.getPullRequests(RepositoryId.createFromId(repositoryName), OPEN_STATE);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			// The long id is narrowed to int because the egit API takes pull request numbers as
			// int.
			return pullRequestService.getPullRequest(RepositoryId.createFromId(repositoryName), (int) id);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(final PullRequest pullRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The pull request number used here is the same number getPlatformMergeRequest
				// takes to load it again.
				return new MergeRequestIdentifier(repositoryName, pullRequest.getNumber());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				String pullRequestState = pullRequest.getState();
				if (OPEN_STATE.equals(pullRequestState)) {
					return EMergeRequestStatus.OPEN;
				}
				// GitHub reports a merged pull request as "closed", so merged means closed plus
				// isMerged; a closed but unmerged pull request, or any other state, becomes OTHER.
				if (CLOSED_STATE.equals(pullRequestState) && pullRequest.isMerged()) {
					return EMergeRequestStatus.MERGED;
				}
				return EMergeRequestStatus.OTHER;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() {
				// The source is the head branch name together with the head commit SHA.
				return new SourceBranchAndCommit(pullRequest.getHead().getRef(), pullRequest.getHead().getSha());
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getBase().getRef();
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		String headRepo = pullRequest.getHead().getRepo().generateId();
		String baseRepo = pullRequest.getBase().getRepo().generateId();
		// A null head repository id counts as cross-repository; for example head "fork/x" against
		// base "org/x" gives true, while equal ids give false.
		return headRepo == null || !headRepo.equals(baseRepo);
	}
}
