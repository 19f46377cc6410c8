package com.melnevo.index.merge_request;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for all connectors that fetch merge requests from the code collaboration platform.
 */
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<?>>
		extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@Override
	public void execute() throws StorageException {
		try {
			// A ServiceCallException from creating the provider, listing MRs or the follow-up pass
			// ends the whole step; index changes made before the failure are kept.
			Provider mergeRequestProvider = createMergeRequestProvider();
			List<MergeRequest> fetchedMergeRequests = mergeRequestProvider.getMergeRequests();
			// Every fetched MR is either removed or reassociated, so after this loop the index
			// reflects the provider's current list before stale entries are checked.
			for (MergeRequest mergeRequest : fetchedMergeRequests) {
				if (mergeRequest.shouldBeRemovedFromIndex()) {
					mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				} else {
					mergeRequestIndex.reassociateMergeRequest(mergeRequest);
				}
			}

			// Runs after the loop so that MRs just handled are excluded and not fetched a second
			// time.
			updateNotOpenMergeRequests(mergeRequestProvider, fetchedMergeRequests);
		} catch (ServiceCallException e) {
			// Failed calls to the merge request provider are only logged, not rethrown.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Creates the client for the code collaboration platform's REST API.
	 */
	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	/**
	 * Fetches the specified external credentials.
	 *
	 * @throws StorageException If the specified connection identifier references no stored credentials.
	 */
	protected ExternalCredentials getExternalCredentials(String connectionIdentifier) throws StorageException {
		// An absent account is turned into a StorageException rather than an empty result, so
		// callers never receive null credentials.
		return AccountBasedRepositoryConnectorBase.getExternalCredentials(connectionIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + connectionIdentifier));
	}

	/**
	 * 1. Get list of all MRs saved in the MR index. 2. Remove all MRs returned by the MR provider from the list. 3. Skip
	 * those that have a repository name that does not equal this repository's name. 4. For the remaining entries use
	 * the MR provider to fetch their merge request objects. 5. Remove all entries which no longer exist or should be
	 * removed from the index, and reassociate the others.
	 *
	 * @param mergeRequestProvider The provider used to get the platform specific merge requests.
	 * @param openMrs              List of open merge requests returned by the merge request provider.
	 */
	private void updateNotOpenMergeRequests(Provider mergeRequestProvider,
			List<MergeRequest> openMrs)
			throws StorageException, ServiceCallException {
		List<MergeRequest> allSavedMergeRequests = mergeRequestIndex.getAllMergeRequests();

		// Removing every fetched MR leaves only stored entries the provider did not list as open.
		// This relies on MergeRequest equality, so an entry whose equals does not match its
		// fetched counterpart stays in the list and is fetched again below.
		allSavedMergeRequests.removeAll(openMrs);
		LOGGER.info("Found {} MRs, which are stored, but not listed as open on the code collaboration platform with ids {}",
				allSavedMergeRequests.size(),
				allSavedMergeRequests.stream().map(storedMergeRequest -> storedMergeRequest.identifier.toString())
						.collect(Collectors.joining(",")));

		String repositoryName = getRepositoryName();
		// Each remaining entry costs one provider call, so this loop grows with the number of
		// stored MRs not currently listed as open.
		for (MergeRequest storedExpiredMr : allSavedMergeRequests) {
			// The index can hold MRs of several repositories; entries of other repositories are
			// left untouched so this connector never removes MRs it cannot fetch.
			if (!repositoryName.equals(storedExpiredMr.getRepositoryName())) {
				continue;
			}

			MergeRequest potentiallyExpiredMr = mergeRequestProvider.getMergeRequest(storedExpiredMr.getId());
			// A null result is taken as the MR no longer existing, so the stored identifier is
			// used for removal because no fetched object is available.
			if (potentiallyExpiredMr == null) {
				// MR does not exist any more
				mergeRequestIndex.removeMergeRequest(storedExpiredMr.identifier);
			} else if (potentiallyExpiredMr.shouldBeRemovedFromIndex()) {
				mergeRequestIndex.removeMergeRequest(potentiallyExpiredMr.identifier);
			} else {
				mergeRequestIndex.reassociateMergeRequest(potentiallyExpiredMr);
			}
		}
	}

	/**
	 * Return the name of the repository configured in the connector configuration that configured this connector.
	 */
	protected abstract String getRepositoryName();
}
