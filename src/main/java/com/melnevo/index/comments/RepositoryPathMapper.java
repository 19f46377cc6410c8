/*
 * Rewrites findings and review comments from Melnevo's uniform paths to repository paths using a
 * lookup map that the constructor fills once from the original-path view. Findings are filtered
 * with isKnownPath, which drops both missing and empty mappings. Comments with no mapping are
 * logged and dropped, and each remaining comment is wrapped in a RepositoryReviewComment that
 * swaps only its location and passes every other getter through to the wrapped comment.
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps retrieved findings, which use Melnevo's uniform path, to the original repository paths used by the version
 * control system. All review comments are created using the repository path.
 */
public class RepositoryPathMapper {
	private static final Logger LOGGER = LogManager.getLogger();
	private final Map<String, String> repositoryPaths;

	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView, Set<String> uniformPaths) throws StorageException {
		// The view is queried once here for the whole set of paths, and every later lookup reads
		// only this map.
		this.repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/** Removes all findings whose uniform paths are not known to the index corresponding to the repository log. */
	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		return findings.stream().filter(finding -> isKnownPath(finding.getLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	public boolean isKnownPath(String uniformPath) {
		// A path absent from the map gives null, so it is unknown, and a path mapped to an empty
		// string is treated the same way.
		return !StringUtils.isEmpty(repositoryPaths.get(uniformPath));
	}

	/** Replaces all uniform paths in the given {@link IReviewComment}s with the original repository paths. */
	public List<IReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(comment -> {
			String uniformPath = comment.getLocation().getUniformPath();
			// Only a null mapping drops a comment here; a path mapped to an empty string is kept,
			// unlike in isKnownPath.
			if (repositoryPaths.get(uniformPath) != null) {
				return true;
			}
			LOGGER.error("Cannot map uniform path: " + uniformPath);
			return false;
		});

		// The filter and its logging are lazy and only run when this stream is collected.
		return reviewCommentsWithKnownLocations
				.map(comment -> new RepositoryReviewComment(comment, repositoryPaths.get(comment.getLocation().getUniformPath())))
				.collect(Collectors.toList());
	}

	/**
	 * Wraps a comment so that only its location carries the repository path, while text,
	 * assessment, category and link come from the wrapped comment.
	 */
	private static class RepositoryReviewComment implements IReviewComment {
		private final IReviewComment comment;
		private final ElementLocation location;

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			this.comment = comment;
			this.location = createLocation(comment, repositoryPath);
		}

		private static ElementLocation createLocation(IReviewComment comment, String repositoryPath) {
			// A text region keeps its raw offsets and lines unchanged, since only the path
			// differs; any other location type is reduced to a path-only ElementLocation.
			if (comment.getLocation() instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) comment.getLocation();
				return new TextRegionLocation(repositoryPath, textRegionLocation.getRawStartOffset(),
						textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
						textRegionLocation.getRawEndLine());
			}
			return new ElementLocation(repositoryPath);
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

		@Override
		public String getMelnevoCommitDetailUrl() {
			return comment.getMelnevoCommitDetailUrl();
		}

		@Override
		public String getCategory() {
			return comment.getCategory();
		}
	}
}
