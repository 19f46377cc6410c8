package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Engine that generates a list of {@link IReviewComment}s for a given list of {@link TrackedFinding}s.
 */
public class ReviewCommentEngine {

	/** Parameters given to the factory that creates the {@link IReviewComment}s. */
	private final CommentProviderFactoryParameters parameters;

	/** Strategy that is used to group findings that will be reported together. */
	private final IFindingClusterStrategy findingClusterStrategy;

	/** Private constructor. */
	private ReviewCommentEngine(CommentProviderFactoryParameters parameters,
			IFindingClusterStrategy findingClusterStrategy) {
		this.parameters = parameters;
		this.findingClusterStrategy = findingClusterStrategy;
	}

	/**
	 * Returns the review comments for a list of {@link TrackedFinding}s. Multiple {@link TrackedFinding}s are
	 * aggregated into one review comment based on the configured {@link IFindingClusterStrategy}. A single
	 * TrackedFinding can be part of multiple FindingsCluster and therefore cause multiple review comments.
	 */
	public List<IReviewComment> getReviewComments(List<TrackedFinding> findings)
			throws StorageException {
		// The mapper is built from the paths of all incoming findings before filtering, so it
		// already knows every path that can appear later.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(
				this.parameters.originalPathView,
				findings.stream().map(finding -> finding.getLocation().getUniformPath()).collect(Collectors.toSet())
		);

		// Findings without a repository path are removed first so no comment is created that could
		// not be placed in the repository.
		findings = repositoryPathMapper.removeFindingsWithUnknownPaths(findings);
		List<FindingsForReviewComment> findingsForReviewComments = getFindingsForReviewComments(findings);
		List<IReviewComment> reviewComments = new ArrayList<>();
		for (FindingsForReviewComment findingsForReviewComment : findingsForReviewComments) {
			// The cluster type decides which factory renders the comment, so each cluster yields
			// exactly one comment.
			ICommentProviderFactory commentProviderFactory = findingsForReviewComment.getFindingClusterType()
					.createCommentProviderFactory();
			reviewComments.add(
					commentProviderFactory.create(findingsForReviewComment, this.parameters));
		}

		// Comments are mapped after creation, so factories still see uniform paths while building
		// text.
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/** Assigns all the {@link TrackedFinding}s to the corresponding FindingsClusters. */
	private List<FindingsForReviewComment> getFindingsForReviewComments(List<TrackedFinding> findings)
			throws StorageException {
		List<UniformPath> uniformPaths = getDistinctPathsWithFindings(findings);
		// The index is queried with all findings of each path at the commit, not just the
		// requested ones, so clusters can include related findings outside the given list.
		List<ArrayList<TrackedFinding>> findingsForPaths = parameters.trackedFindingsIndex
				.getValuesForUniformPaths(uniformPaths);
		List<FindingsForReviewComment> findingClustersForPaths = new ArrayList<>();
		// Pairs each path with the index result at the same position, so both lists must stay in
		// the same order.
		CollectionUtils.forEachWithException(uniformPaths, findingsForPaths, (uniformPath, trackedFindings) -> {
			// A path with no stored findings at the commit is skipped.
			if (trackedFindings == null) {
				return;
			}
			List<FindingCluster> findingClusters = this.findingClusterStrategy
					.getFindingClusters(uniformPath, trackedFindings);
			for (FindingCluster findingCluster : findingClusters) {
				Set<TrackedFinding> findingsFromCluster = findingCluster.getFindings();
				// Clusters that contain none of the requested findings are skipped; a finding
				// shared by several clusters yields one entry per cluster.
				Set<TrackedFinding> matchedFindings = CollectionUtils.intersectionSet(findingsFromCluster, findings);
				if (matchedFindings.isEmpty()) {
					continue;
				}
				// Related findings are the rest of the cluster, for example a cluster of {A, B, C}
				// with only A requested gives matched {A} and related {B, C}.
				Set<TrackedFinding> relatedFindings = CollectionUtils.differenceSet(findingsFromCluster, matchedFindings);

				FindingsForReviewComment findingsForReviewComment = new FindingsForReviewComment(
						findingCluster.getFindingClusterType(),
						new ArrayList<>(matchedFindings), new ArrayList<>(relatedFindings)
				);
				findingClustersForPaths.add(findingsForReviewComment);
			}
		});
		return findingClustersForPaths;
	}

	/** Returns a list of all distinct paths involved in the given {@link TrackedFinding}s. */
	private static List<UniformPath> getDistinctPathsWithFindings(List<TrackedFinding> findings) {
		// Distinct keeps the first-seen order, so the path list is stable for the positional
		// pairing below.
		return findings.stream()
				.map(finding -> UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()))
				.distinct()
				.collect(Collectors.toList());
	}

	/** Factory method. */
	public static ReviewCommentEngine create(
			ReviewCommentTriggerParameters reviewCommentTriggerParameters,
			IFindingClusterStrategy findingClusterStrategy,
			RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		CommentProviderFactoryParameters parameters = new CommentProviderFactoryParameters(
				commentedCommit,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex,
				reviewCommentTriggerParameters.trackedFindingsIndex,
				reviewCommentTriggerParameters.methodInfoIndex,
				originalPathView,
				linkProvider
		);
		return new ReviewCommentEngine(parameters, findingClusterStrategy);
	}
}
