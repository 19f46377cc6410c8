/*
 * Resolves uniform paths to repository paths once, when the mapper is built, by querying the
 * original-path view for the given set. It then uses that fixed map to filter findings and review
 * comments. Findings or comments whose uniform path has no non-null mapping are dropped. Surviving
 * comments are wrapped so that their location points at the repository path, while assessment and
 * texts are forwarded unchanged. Only paths passed to the constructor can be resolved, so callers
 * must include every path of the findings and comments they later pass in.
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

/** Maps uniform paths to repository paths. */
public class RepositoryPathMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Map between uniform and repository paths. */
	private final Map<String, String> repositoryPaths;

	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			Set<String> uniformPaths) throws StorageException {
		// The set is copied into a list to match the view's lookup signature; this is the mapper's
		// only storage access, so later calls read just the in-memory map.
		repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/**
	 * Removes all findings whose uniform paths cannot be mapped to a repository
	 * path.
	 */
	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		// Unmapped findings are dropped without logging, unlike review comments.
		return findings.stream()
				.filter(finding -> repositoryPaths.get(finding.getLocation().getUniformPath()) != null)
				.collect(Collectors.toList());
	}

	public List<IReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		// Each unmapped path is logged at error level. The map is queried again in the mapping
		// step below, which gives the same answer because the map never changes after
		// construction.
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(comment -> {
			String uniformPath = comment.getLocation().getUniformPath();
			if (repositoryPaths.get(uniformPath) != null) {
				return true;
			} else {
				LOGGER.error("Cannot map uniform path: " + uniformPath);
				return false;
			}
		});
		return reviewCommentsWithKnownLocations
				.map(comment -> new RepositoryReviewComment(comment,
						repositoryPaths.get(comment.getLocation().getUniformPath())))
				.collect(Collectors.toList());
	}

	/**
	 * Decorator that replaces only the location and forwards assessment, text and markdown text to
	 * the wrapped comment.
	 */
	private static class RepositoryReviewComment implements IReviewComment {

		private final IReviewComment comment;
		private final ElementLocation location;

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			this.comment = comment;
			// Computed once in the constructor, so getLocation returns the same object on every
			// call.
			this.location = createLocation(comment, repositoryPath);
		}

		@SuppressWarnings("deprecation")
		private static ElementLocation createLocation(IReviewComment comment, String repositoryPath) {
			// A text-region location keeps its raw offsets and lines, with the repository path
			// passed for both path arguments; any other location becomes a plain element location
			// carrying only the path.
			if (comment.getLocation() instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) comment.getLocation();
				return new TextRegionLocation(repositoryPath, repositoryPath, textRegionLocation.getRawStartOffset(),
						textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
						textRegionLocation.getRawEndLine());
			} else {
				return new ElementLocation(repositoryPath);
			}
		}

		@Override
		public ETrafficLightColor getAssessment() {
			return comment.getAssessment();
		}

		@Override
		public ElementLocation getLocation() {
			return location;
		}

		@Override
		public String getText() {
			return comment.getText();
		}

		@Override
		public String getMarkdownText() {
			return comment.getMarkdownText();
		}

	}

}
