package com.melnevo.index.repository.artifactory;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Extracts revisions from Artifactory paths using a given regex pattern. */
public class PatternBasedItemPathExtractor {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The regex pattern used for extracting revisions. */
	private final Pattern revisionExtractionPattern;

	/** Constructor. */
	private PatternBasedItemPathExtractor(Pattern revisionExtractionPattern) {
		this.revisionExtractionPattern = revisionExtractionPattern;
	}

	/**
	 * Extracts a revision from the given Artifactory file path using the configured pattern,
	 * empty if no revision could be extracted.
	 */
	public Optional<String> extractFrom(String fullPath) {
		Matcher matcher = revisionExtractionPattern.matcher(fullPath);
		// find() searches anywhere in the path, so the pattern need not match the whole path; only
		// the first match is used.
		if (!matcher.find()) {
			LOGGER.warn("Could not apply pattern " + revisionExtractionPattern.pattern() + " to path " + fullPath);
			return Optional.empty();
		}
		// Without a capture group the whole match is the revision; with several groups only group
		// 1 is used, and an optional group 1 that did not take part gives null here.
		if (matcher.groupCount() < 1) {
			// No group defined, use the whole match
			return Optional.of(matcher.group());
		}
		
		return Optional.ofNullable(matcher.group(1));
	}

	/** Creates a new instance of this class. */
	public static PatternBasedItemPathExtractor create(String pattern) throws RepositoryException {
		try {
			// A bad pattern is reported when the extractor is configured, not per path.
			return new PatternBasedItemPathExtractor(Pattern.compile(pattern));
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}

	}
}
