/*
 * Turns branches of a local Git repository into open merge requests, one per configured branch,
 * each asking to merge that branch into the default branch. The constructor opens the repository
 * and fixes the branch names as an ordered list, and a request's id is its position in that list.
 * Both the single lookup and the full listing go through createArtificialMergeRequest, which
 * resolves the branch ref and drops any branch it cannot resolve. The adapter exposes the data
 * object's fields through the base class's MergeRequestAdapter view.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.mock_connector.data.ArtificialMergeRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.melnevo.index.repository.git.GitUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * This class implements a {@link MergeRequestProvider} that provides artificial merge requests for branches of an
 * existing Git repository.
 */
public class ArtificialMergeRequestProvider extends MergeRequestProvider<ArtificialMergeRequest> {

	private final String defaultBranchName;
	private final Repository repository;
	/**
	 * Position in this list is the merge request id, so ids follow the iteration order of the set
	 * passed to the constructor.
	 */
	private final UnmodifiableList<String> branchNamesForMergeRequests;
	private final String repositoryIdentifier;

	/**
	 *
	 * @param repositoryIdentifier identifier of the repository used in the merge request identifiers.
	 * @param branchNamesForMergeRequests branches for which you want to simulate creating artificial merge requests.
	 */
	public ArtificialMergeRequestProvider(String repositoryIdentifier, String repositoryUri, String defaultBranchName, Set<String> branchNamesForMergeRequests) throws URISyntaxException, RepositoryException, IOException {
		this.repositoryIdentifier = repositoryIdentifier;
		// The string must parse as a URI, or URISyntaxException is thrown, and it must name a
		// repository GitUtils can open.
		this.repository = GitUtils.getExistingRepository(new URI(repositoryUri));
		this.defaultBranchName = defaultBranchName;
		this.branchNamesForMergeRequests = CollectionUtils.asUnmodifiable(new ArrayList<>(branchNamesForMergeRequests));
	}

	/**
	 * Creates artificial merge requests for the specified branches.
	 */
	private List<ArtificialMergeRequest> createArtificialMergeRequests() {
		// Unresolvable branches give empty Optionals that flatMap removes, so ids can have gaps:
		// with branches [a, missing, c] the result holds ids 0 and 2.
		return IntStream.range(0, branchNamesForMergeRequests.size())
				.mapToObj(id -> createArtificialMergeRequest(id, branchNamesForMergeRequests.get(id)))
				.flatMap(Optional::stream)
				.collect(Collectors.toList());
	}

	@Override
	public ArtificialMergeRequest getPlatformMergeRequest(long id) {
		// An id at or past the list size has no branch: with 3 branches, id 3 returns null.
		if (id >= branchNamesForMergeRequests.size()) {
			return null;
		}
		// Also null when the branch ref cannot be resolved, matching the listing, which omits such
		// branches.
		return createArtificialMergeRequest(id, branchNamesForMergeRequests.get((int) id)).orElse(null);
	}

	@Override
	protected List<ArtificialMergeRequest> getPlatformMergeRequests() {
		return createArtificialMergeRequests();
	}

	/**
	 * Every {@link ArtificialMergeRequest} is a merge request from the specified branch into the default branch. This MR is always open.
	 */
	private Optional<ArtificialMergeRequest> createArtificialMergeRequest(long id, String branchName) {

		Ref branchRef;
		try {
			// A read failure skips only this branch instead of failing the whole listing.
			branchRef = repository.findRef(branchName);
		} catch (IOException e) {
			return Optional.empty();
		}

		if (branchRef == null) {
			return Optional.empty();
		}
		// Refs from which GitUtils derives no branch name are skipped like missing ones.
		String sourceBranchName = GitUtils.getBranchNameFromRef(branchRef).orElse(null);

		if (sourceBranchName == null) {
			return Optional.empty();
		}

		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryIdentifier, id);
		// The source head is the ref's commit id as a hex string, and the title reads e.g.
		// "Request to merge feature into main".
		return Optional.of(new ArtificialMergeRequest(identifier, EMergeRequestStatus.OPEN,
				"Request to merge " + sourceBranchName + " into " + defaultBranchName, sourceBranchName,
				branchRef.getObjectId().getName(), defaultBranchName));
	}

	/**
	 * Creates a new {@link MergeRequestAdapter} from a MR.
	 */
	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(ArtificialMergeRequest mergeRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				return mergeRequest.identifier;
			}

			@Override
			public EMergeRequestStatus getStatus() {
				return mergeRequest.status;
			}

			@Override
			public String getTitle() {
				return mergeRequest.title;
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() {
				return new SourceBranchAndCommit(mergeRequest.sourceBranch, mergeRequest.sourceHead);
			}

			@Override
			public String getTargetBranch() {
				return mergeRequest.targetBranch;
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(ArtificialMergeRequest mergeRequest) {
		// Source and target branches both live in the one repository this provider opened.
		return false;
	}

}
