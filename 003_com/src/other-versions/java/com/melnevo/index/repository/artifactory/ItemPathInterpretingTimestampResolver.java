package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifactory.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This implementation utilizes an {@link PatternBasedItemPathExtractor} to extract a revision or other identifier
 * from the relative path of the currently inspected file. If such a revision can be extracted, an
 * {@link IRevisionInterpretation} is used to resolve the revision into a timestamp (e.g. from the extracted SVN
 * revision or a build ID).
 */
public class ItemPathInterpretingTimestampResolver implements IArtifactoryTimestampResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PatternBasedItemPathExtractor revisionExtractor;
	private final IRevisionInterpretation timestampInterpretation;
	private final boolean ignoreExtractionFailures;

	/**
	 * Implementation is utilizing an PatternBasedItemPathExtractor to extract a revision or other identifier
	 * from the relative path of the currently inspected file. If such a revision can be extracted, an
	 * IRevisionInterpretation is used to resolve the revision into a timestamp (e.g. from the extracted SVN
	 * revision or a build ID).
	 */
	public ItemPathInterpretingTimestampResolver(PatternBasedItemPathExtractor revisionExtractor,
												 IRevisionInterpretation timestampInterpretation,
												 boolean ignoreExtractionFailures) {
		this.revisionExtractor = revisionExtractor;
		this.timestampInterpretation = timestampInterpretation;
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	/**
	 * First, uses {@link PatternBasedItemPathExtractor} to extract the revision, then
	 * {@link IRevisionInterpretation#interpretRevision(String, String)} to resolve the corresponding timestamp.
	 *
	 * @param item artifact item to resolve
	 *
	 * @param branchName name of the branch to resolve or null/empty if a non branch-specific timestamp resolution should
	 *                   be performed
	 *
	 * @return Optional revision-timestamp pair from an ItemData. If item doesn't meet the pattern and the revision can
	 * not be extracted, {@link Optional#empty()} will be returned. Otherwise, the extracted revision and the resolved
	 * timestamp will be returned. Depending on the configuration, failures during this step are ignored and
	 * {@link Optional#empty()} is returned.
	 */
	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item,
																				String branchName)
			throws RepositoryException {
		try {
			// No match for the pattern is not an error; the item is simply skipped.
			Optional<String> revision = this.revisionExtractor.extractFrom(item.getFullPath());
			if (!revision.isPresent()) {
				return Optional.empty();
			}
			// The result is empty when the revision was extracted but its timestamp could not be
			// resolved.
			return resolveTimestamp(revision.get(), branchName).map(timestamp -> Pair.createPair(revision.get(), timestamp));
		} catch (RepositoryException e) {
			// Only RepositoryException is handled here; when failures are ignored, the item is
			// skipped with a warning.
			if (!this.ignoreExtractionFailures) {
				throw new RepositoryException(
						"There was an error during timestamp interpretation of path: " + item.getFullPath(), e);
			} else {
				LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
				return Optional.empty();
			}
		}
	}

	/**
	 * Simply calls {@link IRevisionInterpretation#interpretRevision(String, String)} to obtain a timestamp.
	 *
	 * @param branchName  name of the branch to resolve or null/empty if a non branch-specific timestamp resolution should
	 *                   be performed
	 *
	 * @see IRevisionInterpretation#interpretRevision(String, String)
	 */
	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, String branchName) throws RepositoryException {
		return this.timestampInterpretation.interpretRevision(revision, branchName);
	}

	/**
	 * Close this resolver and call {@link IRevisionInterpretation#close()}.
	 */
	@Override
	public void close() {
		// The interpretation is owned by this resolver, so closing the resolver closes it too.
		this.timestampInterpretation.close();
	}
}
