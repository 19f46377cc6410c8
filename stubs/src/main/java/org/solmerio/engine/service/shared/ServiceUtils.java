// Stand-in for the host engine's org.solmerio.engine.service.shared.ServiceUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared;

import com.google.common.net.UrlEscapers;

import java.util.Optional;
import java.util.regex.Pattern;

/** Helpers of the services. */
public class ServiceUtils {

	/** The form of valid identifiers: letters, digits, '_', '-', '.' and blanks, not starting with a blank. */
	private static final Pattern VALID_IDENTIFIER = Pattern.compile("[\\p{L}\\p{N}_.-][\\p{L}\\p{N}_. -]*");

	/** Returns the error message if the identifier (described by the description) is empty or not valid. */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifier, String description) {
		if (identifier == null || !VALID_IDENTIFIER.matcher(identifier).matches()) {
			return Optional.of(description + " '" + identifier + "' is not a valid identifier");
		}
		return Optional.empty();
	}

	/** Encodes the text as one segment of a URL path (e.g. a space as %20, a slash as %2F). */
	public static String encodePathSegment(String segment) {
		return UrlEscapers.urlPathSegmentEscaper().escape(segment);
	}
}
