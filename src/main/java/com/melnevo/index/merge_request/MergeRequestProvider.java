package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** API to read merge requests from a Git hosting platform */
public abstract class MergeRequestProvider<PlatformSpecificMergeRequest> {

	/** Returns a merge request based on the given identifier. */
	public abstract PlatformSpecificMergeRequest getPlatformMergeRequest(long mergeRequestIdentifier)
			throws ServiceCallException;

	/** Returns all merge requests. */
	protected abstract List<PlatformSpecificMergeRequest> getPlatformMergeRequests() throws ServiceCallException;

	/** Returns all merge requests that we are able to index. */
	public List<MergeRequest> getMergeRequests() throws ServiceCallException {
		List<PlatformSpecificMergeRequest> mergeRequests = getPlatformMergeRequests();
		// Unsupported requests, which currently are cross-repository requests, are dropped before
		// conversion, so adapters never see them.
		mergeRequests = CollectionUtils.filterWithException(mergeRequests, this::isMergeRequestSupported);
		return convertToMergeRequests(mergeRequests);
	}

	/** Returns the merge request with the given ID or null. */
	public MergeRequest getMergeRequest(long mergeRequestId) throws ServiceCallException {
		PlatformSpecificMergeRequest mergeRequest = getPlatformMergeRequest(mergeRequestId);
		// A null from the platform and an unsupported request both lead to a null result, so
		// callers cannot tell the two cases apart.
		if (mergeRequest != null && isMergeRequestSupported(mergeRequest)) {
			return convertToMergeRequest(mergeRequest);
		}
		return null;
	}

	/** Converts the merge request from the platform specific type to the internal type. */
	public MergeRequest convertToMergeRequest(PlatformSpecificMergeRequest mergeRequest) throws ServiceCallException {
		MergeRequestAdapter converter = createMergeRequestAdapter(mergeRequest);
		// Any exception from the adapter aborts the conversion; in the list form it aborts the
		// whole batch.
		return new MergeRequest(converter.getIdentifier(), converter.getStatus(), converter.getTitle(),
				converter.getSourceBranchAndCommit(), converter.getTargetBranch());
	}

	/** Constructs a {@link MergeRequestAdapter} instance based on the given merge request. */
	protected abstract MergeRequestAdapter createMergeRequestAdapter(PlatformSpecificMergeRequest mergeRequest);

	/** Converts all given merge requests from the platform specific type to the internal type. */
	public List<MergeRequest> convertToMergeRequests(List<PlatformSpecificMergeRequest> mergeRequests)
			throws ServiceCallException {
		return CollectionUtils.mapWithException(mergeRequests, this::convertToMergeRequest);
	}

	/**
	 * Interface to retrieve required information for a platform specific merge request. Ensures that all platforms have
	 * everything important implemented.
	 */
	protected interface MergeRequestAdapter {

		/** Returns the identifier of the merge request. */
		MergeRequestIdentifier getIdentifier() throws ServiceCallException;

		/** Returns the status of the merge request. */
		EMergeRequestStatus getStatus() throws ServiceCallException;

		/** Returns the title of the merge request. */
		String getTitle() throws ServiceCallException;

		/** Returns the source branch and source commit of the merge request. */
		SourceBranchAndCommit getSourceBranchAndCommit() throws ServiceCallException;

		/**
		 * Returns the branch name of the target branch, i.e. the branch the merge request is targeted at. The target
		 * branch is what the source branch will become when the merge request is merged.
		 */
		String getTargetBranch() throws ServiceCallException;
	}

	/** The source commit and source branch */
	public static class SourceBranchAndCommit implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the source branch */
		public final String sourceBranchName;

		/** The source commit within that branch */
		public final String sourceCommitHash;

		/** Constructor */
		public SourceBranchAndCommit(String sourceBranchName, String sourceCommitHash) {
			this.sourceBranchName = sourceBranchName;
			this.sourceCommitHash = sourceCommitHash;
		}
	}

	/**
	 * Returns whether we support this type of merge request.
	 * <p>
	 * Cross repository merge requests are not supported.
	 */
	public boolean isMergeRequestSupported(PlatformSpecificMergeRequest mergeRequest) {
		// Subclasses may override this method to add more criteria; both getMergeRequests and
		// getMergeRequest apply it.
		return !isCrossRepositoryMergeRequest(mergeRequest);
	}

	/** Returns whether this is a merge request from a foreign repository into the repository of this index. */
	protected abstract boolean isCrossRepositoryMergeRequest(PlatformSpecificMergeRequest mergeRequest);
}
