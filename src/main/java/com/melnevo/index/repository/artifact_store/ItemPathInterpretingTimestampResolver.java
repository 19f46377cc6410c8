/*
 * Resolves an item's revision and commit time in two steps: a pattern extractor pulls the revision
 * string out of the item's full path, then the configured revision interpretation turns that
 * string into a commit descriptor for the branch. A RepositoryException raised during resolution
 * is either rethrown with the path attached or, when failures are to be ignored, logged and turned
 * into an empty result. Closing the resolver closes the interpretation.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/** This class handles the timestamp resolving of {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData}. */
public class ItemPathInterpretingTimestampResolver implements IArtifactStoreTimestampResolver {

	private final static Logger LOGGER = LogManager.getLogger();

	private final PatternBasedItemPathExtractor revisionExtractor;
	private final ERevisionInterpretationFactory.IRevisionInterpretation timestampInterpretation;
	/**
	 * When true, resolution errors yield an empty result instead of a wrapped exception.
	 */
	private final boolean ignoreExtractionFailures;

	public ItemPathInterpretingTimestampResolver(PatternBasedItemPathExtractor revisionExtractor, ERevisionInterpretationFactory.IRevisionInterpretation timestampInterpretation, boolean ignoreExtractionFailures) {
		this.revisionExtractor = revisionExtractor;
		this.timestampInterpretation = timestampInterpretation;
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(
			SimpleArtifactStoreClientBase.ItemData item, String branch) throws RepositoryException {
		try {
			Optional<String> revision = revisionExtractor.extractFrom(item.getFullPath());
			// A path the pattern does not match, or a match whose group did not participate, means
			// no revision; the interpretation is then never called.
			if (!revision.isPresent()) {
				return Optional.empty();
			}
			// The revision is paired with the descriptor only when the interpretation produced
			// one; an empty interpretation result stays empty.
			return resolveTimestamp(revision.get(), branch).map(timestamp -> Pair.createPair(
					revision.get(), timestamp));
		} catch (RepositoryException e) {
			if (!ignoreExtractionFailures) {
				throw new RepositoryException("There was an error during timestamp interpretation of path: "
						+ item.getFullPath(), e);
			}
			LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, String branch) throws RepositoryException {
		return timestampInterpretation.interpretRevision(revision, branch);
	}

	@Override
	public void close() {
		timestampInterpretation.close();
	}
}
