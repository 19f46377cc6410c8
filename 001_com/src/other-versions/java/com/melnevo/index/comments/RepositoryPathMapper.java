/*
 * Translates uniform paths into repository paths using a mapping that is loaded once, when the
 * mapper is built, for a fixed set of uniform paths. Callers first drop findings whose path has no
 * mapping, then rewrite review comments so their locations carry repository paths. Comments whose
 * path cannot be mapped are logged and dropped. Paths outside the constructor's set count as
 * unknown even if the index knows them.
 */
package com.melnevo.index.comments;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Maps the uniform paths of the comments to the paths in the actual repository. */
public class RepositoryPathMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys are uniform paths and values are the repository paths looked up for them.
	 */
	private final Map<String, String> repositoryPaths;

	/** Constructor. */
	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			Set<String> uniformPaths) throws StorageException {
		// List.copyOf throws a NullPointerException if the set contains a null path.
		this.repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/** Removes all {@link TrackedFinding}s that do not have a repository path mapping. */
	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		// The filter keeps the input order and returns a new list, leaving the given list
		// unchanged.
		return findings.stream()
				.filter(finding -> repositoryPaths.containsKey(finding.getLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	/** Maps the uniform paths in the comments to corresponding repository paths provided by the original path view. */
	public List<IReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(comment -> {
			String uniformPath = comment.getLocation().getUniformPath();
			if (this.repositoryPaths.containsKey(uniformPath)) {
				return true;
			}
			// An unmapped comment is logged and skipped; it does not fail the whole batch.
			LOGGER.error("Cannot map uniform path: " + uniformPath);
			return false;
		});
		// Each remaining comment is wrapped, so only its location changes, while assessment and
		// texts are still read from the wrapped comment.
		return reviewCommentsWithKnownLocations
				.map(comment -> new RepositoryReviewComment(comment,
						this.repositoryPaths.get(comment.getLocation().getUniformPath())))
				.collect(Collectors.toList());
	}

	/**
	 * Wrapper class for {@link IReviewComment}s that maps the uniform path in the comment for a corresponding
	 * repository path.
	 */
	private static class RepositoryReviewComment implements IReviewComment {

		private final IReviewComment comment;
		private final ElementLocation location;

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			this.comment = comment;
			// The location is built once here, so getLocation returns the same object on every
			// call.
			this.location = createLocation(comment, repositoryPath);
		}

		private static ElementLocation createLocation(IReviewComment comment, String repositoryPath) {
			// A text region keeps its raw offsets and line range and uses the repository path for
			// both of its path arguments. Any other location type becomes a plain element location
			// holding only the repository path.
			if (comment.getLocation() instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) comment.getLocation();
				return new TextRegionLocation(
						repositoryPath, repositoryPath,
						textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset(),
						textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine()
				);
			} else {
				return new ElementLocation(repositoryPath);
			}
		}

		/** {@inheritDoc} */
		@Override
		public ETrafficLightColor getAssessment() {
			return comment.getAssessment();
		}

		/** {@inheritDoc} */
		@Override
		public ElementLocation getLocation() {
			return location;
		}

		/** {@inheritDoc} */
		@Override
		public String getText() {
			return comment.getText();
		}

		/** {@inheritDoc} */
		@Override
		public String getMarkdownText() {
			return comment.getMarkdownText();
		}
	}

}
