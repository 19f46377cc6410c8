package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extracts the revision string from an item's path and resolves its timestamp using the
 * configured timestamp interpretation.
 */
public class ItemPathInterpretingTimestampResolver implements IArtifactoryTimestampResolver {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The extractor that turns an Artifactory path into a revision string. */
	private final PatternBasedItemPathExtractor revisionExtractor;

	/** Function that interprets extracted revisions. */
	private final ETimestampInterpretationFactory.ITimestampInterpretation timestampInterpretation;

	/** Whether timestamp extraction failures should be ignored. */
	private final boolean ignoreExtractionFailures;

	/** Constructor. */
	public ItemPathInterpretingTimestampResolver(PatternBasedItemPathExtractor revisionExtractor,
			ETimestampInterpretationFactory.ITimestampInterpretation timestampInterpretation,
			boolean ignoreExtractionFailures) {
		this.revisionExtractor = revisionExtractor;
		this.timestampInterpretation = timestampInterpretation;
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	@Override
	public Optional<Pair<String, Long>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item, String branchName)
			throws RepositoryException {
		// Only RepositoryException is caught, which covers failures from the interpretation and
		// not runtime errors from the extractor or the path.
		try {
			Optional<String> revision = revisionExtractor.extractFrom(item.getFullPath());
			// A path the pattern does not match is not an error; it gives empty and is never
			// passed to the interpretation.
			if(revision.isEmpty()) {
				return Optional.empty();
			}
			// Call the external mapping function with the obtained revision
			return resolveTimestamp(revision.get(), branchName)
					.map(timestamp -> Pair.createPair(revision.get(), timestamp));
		} catch (RepositoryException e) {
			// With the flag set, a failing interpretation yields empty like an unmatched path, and
			// the item is skipped after a warning instead of aborting the whole resolution.
			if (ignoreExtractionFailures) {
				LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
				return Optional.empty();
			} else {
				throw new RepositoryException(
						"There was an error during timestamp interpretation of path: " + item.getFullPath(), e);
			}
		}
	}

	@Override
	public Optional<Long> resolveTimestamp(String revision, String branchName) throws RepositoryException {
		// Call the external mapping function with the obtained revision
		return timestampInterpretation.interpretTimestamp(revision, branchName);
	}
		
	@Override
	public void close() {
		// Releases whatever the wrapped interpretation holds; this resolver owns it.
		timestampInterpretation.close();
	}

}
