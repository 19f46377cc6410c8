/*
 * Builds the artificial merge request provider from four step parameters for the base
 * synchronizer. The branch list is turned into a set before the provider is created. Constructor
 * failures are rethrown as StorageException, which is what the overridden method declares.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * This synchronizer requires the name for the synchronized repository, the default branch name and an artificial merge request is created for every branch in {@code merge-request-branches}.
 */
public class ArtificialMergeRequestSynchronizer extends MergeRequestSynchronizerBase<ArtificialMergeRequestProvider> {

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("default-branch-name")
	private String defaultBranchName;

	@StepParameter("merge-request-branches")
	private List<String> branchesForMergeRequestsInput;

	@StepParameter("repository-identifier")
	private String repositoryIdentifier;

	@Override
	protected ArtificialMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// Duplicate branch names collapse here, and the set's iteration order then decides which
		// id each branch gets.
		Set<String> branchesForMergeRequests = new HashSet<>(branchesForMergeRequestsInput);
		ArtificialMergeRequestProvider artificialMergeRequestProvider;
		try {
			artificialMergeRequestProvider = new ArtificialMergeRequestProvider(repositoryIdentifier, repositoryPath,
					defaultBranchName, branchesForMergeRequests);
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// The original cause is kept inside the StorageException.
			throw new StorageException(e);
		}
		return artificialMergeRequestProvider;
	}

	@Override
	protected String getRepositoryName() {
		// The repository identifier also serves as the repository name reported to the base class.
		return repositoryIdentifier;
	}

}
