package com.melnevo.index.repository.artifact_store;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Extracts the revision pattern of an {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData}. */
public class PatternBasedItemPathExtractor {

	private final static Logger LOGGER = LogManager.getLogger();
	private final Pattern extractionPattern;
	private final String extractedItemDescription;

	private PatternBasedItemPathExtractor(Pattern extractionPattern, String extractedItemDescription) {
		this.extractionPattern = extractionPattern;
		this.extractedItemDescription = extractedItemDescription;
	}

	/**
	 * Tries to extract the described item from the given path. Returns the first
	 * group of the match if the pattern has one, otherwise the whole match.
	 */
	public Optional<String> extractFrom(String fullPath) {
		Matcher matcher = extractionPattern.matcher(fullPath);
		// find looks for the pattern anywhere in the path, so it need not match the full path.
		if (!matcher.find()) {
			LOGGER.warn("Could not extract the " + extractedItemDescription + " using pattern " + extractionPattern.pattern() + " from path " + fullPath);
			return Optional.empty();
		}
		// Without a capturing group the whole match is the result; with several groups only the
		// first is used. For pattern "rev-(\d+)" on "a/rev-42.zip" the result is "42".
		if (matcher.groupCount() < 1) {
			return Optional.of(matcher.group());
		}
		return Optional.ofNullable(matcher.group(1));
	}

	public static PatternBasedItemPathExtractor create(String pattern, String extractedItemDescription) throws RepositoryException {
		try {
			// An invalid pattern is reported as a RepositoryException at creation, so extractFrom
			// never sees a syntax error.
			return new PatternBasedItemPathExtractor(Pattern.compile(pattern), extractedItemDescription);
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}
	}
}
