/*
 * Adapts the SCM-Manager pull requests of one repository to the generic merge-request model. The
 * client fetches either a single pull request by id or the open ones. Each pull request is wrapped
 * in an anonymous adapter that reads its identifier, status, title, branches and source revision
 * straight from that pull request. The repository name given at construction scopes every client
 * call and every identifier the adapters build.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class ScmManagerMergeRequestProvider extends MergeRequestProvider<ScmManagerPullRequests.PullRequest> {

    /**
     * These status strings are compared exactly, case included, against the pull request's status;
     * any other value maps to OTHER.
     */
    private static final String STATUS_OPEN = "OPEN";
    private static final String STATUS_MERGED = "MERGED";

    /** The repository name to which the merge-request belongs. */
    private final String repositoryName;
    /** The SCM-Manager client. */
    private final ScmManagerClient client;

    public ScmManagerMergeRequestProvider(String repositoryName, ScmManagerClient client) {
        this.repositoryName = repositoryName;
        this.client = client;
    }

    @Override
    public ScmManagerPullRequests.PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
        return client.getPullRequest(id, repositoryName);
    }

    @Override
    protected List<ScmManagerPullRequests.PullRequest> getPlatformMergeRequests() throws ServiceCallException {
        // Asks the client only for the open pull requests of this repository.
        return client.getOpenPullRequests(repositoryName);
    }

    @Override
    protected MergeRequestAdapter createMergeRequestAdapter(ScmManagerPullRequests.PullRequest pullRequest) {
        return new MergeRequestAdapter() {
            @Override
            public MergeRequestIdentifier getIdentifier() {
                // The pull request id is held as a string and parsed as a long here, so a
                // non-numeric id throws NumberFormatException.
                return new MergeRequestIdentifier(repositoryName, Long.parseLong(pullRequest.getId()));
            }

            @Override
            public EMergeRequestStatus getStatus() {
                switch (pullRequest.getStatus()) {
                    case STATUS_OPEN:
                        return EMergeRequestStatus.OPEN;
                    case STATUS_MERGED:
                        return EMergeRequestStatus.MERGED;
                    default:
                        return EMergeRequestStatus.OTHER;
                }
            }

            @Override
            public String getTitle() {
                return pullRequest.getTitle();
            }

            @Override
            public SourceBranchAndCommit getSourceBranchAndCommit() {
                // The source revision is passed along with the branch, so callers get the commit
                // the pull request points at.
                return new SourceBranchAndCommit(pullRequest.getSourceBranch(), pullRequest.getSourceRevision());
            }

            @Override
            public String getTargetBranch() {
                return pullRequest.getTargetBranch();
            }
        };
    }

    @Override
    protected boolean isCrossRepositoryMergeRequest(ScmManagerPullRequests.PullRequest pullRequest) {
        // Always false, so every pull request is treated as living in the same repository as its
        // target.
        return false;
    }

    public ScmManagerClient getClient() {
        return client;
    }
}
