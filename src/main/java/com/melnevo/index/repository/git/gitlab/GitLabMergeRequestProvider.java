/*
 * Supplies the merge requests of one GitLab repository to the generic merge-request handling, and
 * wraps each in an adapter that exposes its identifier, status, title, source branch with head
 * commit, and target branch. Every server call goes through the client given at construction,
 * scoped by the repository name.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.util.List;

import org.apache.http.HttpStatus;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link MergeRequestProvider} for GitLab
 */
public class GitLabMergeRequestProvider extends MergeRequestProvider<GitLabMergeRequest> {

    /**
     * State strings GitLab reports for merge requests; any other state, such as closed, maps to
     * OTHER.
     */
    private static final String STATUS_OPEN = "opened";
    private static final String STATUS_MERGED = "merged";

    private final String repositoryName;
    private final GitLabClient client;

    /** Create new instance */
    public GitLabMergeRequestProvider(String repositoryName, GitLabClient client) {
        this.repositoryName = repositoryName;
        this.client = client;
    }

    @Override
    protected List<GitLabMergeRequest> getPlatformMergeRequests() throws ServiceCallException {
        // Only the merge requests the client lists as open are returned.
        return client.listOpenMergeRequests(repositoryName);
    }

    @Override
    public GitLabMergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
        try {
            return client.getMergeRequest(repositoryName, id);
        } catch (ServiceCallException e) {
            // A merge request deleted on the server answers 404: it no longer exists.
            if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return null;
            }
            // Any other failure, such as a server error or an authorization error, reaches the
            // caller unchanged.
            throw e;
        }
    }

    @Override
    protected MergeRequestAdapter createMergeRequestAdapter(GitLabMergeRequest mergeRequest) {
        return new MergeRequestAdapter() {

            @Override
            public MergeRequestIdentifier getIdentifier() {
                // The adapter reads fields from the captured merge request on each call, so it
                // reflects the object as fetched, not the current state on the server.
                return new MergeRequestIdentifier(repositoryName, mergeRequest.getId());
            }

            @Override
            public EMergeRequestStatus getStatus() {
                switch (mergeRequest.getState()) {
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
                return mergeRequest.getTitle();
            }

            @Override
            public SourceBranchAndCommit getSourceBranchAndCommit() {
                // Pairs the source branch with the merge request's head sha.
                return new SourceBranchAndCommit(mergeRequest.getSourceBranch(), mergeRequest.getSha());
            }

            @Override
            public String getTargetBranch() {
                return mergeRequest.getTargetBranch();
            }
        };
    }

    @Override
    public boolean isMergeRequestSupported(GitLabMergeRequest gitLabMergeRequest) {
        // Both the base class check and the completeness check below must pass.
        return super.isMergeRequestSupported(gitLabMergeRequest) && !isIncompleteMergeRequest(gitLabMergeRequest);
    }

    private static boolean isIncompleteMergeRequest(GitLabMergeRequest gitLabMergeRequest) {
        // merge requests lacking the sha or the target branch are treated as incomplete
        return StringUtils.isEmpty(gitLabMergeRequest.getSha()) || StringUtils.isEmpty(gitLabMergeRequest.getTargetBranch());
    }

    @Override
    public boolean isCrossRepositoryMergeRequest(GitLabMergeRequest mergeRequest) {
        // A merge request counts as cross-repository when its source and target project ids
        // differ, as with a merge request from a fork.
        return mergeRequest.getSourceProjectId() != mergeRequest.getTargetProjectId();
    }
}
