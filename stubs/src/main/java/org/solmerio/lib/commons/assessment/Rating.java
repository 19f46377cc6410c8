// Stand-in for the host engine's org.solmerio.lib.commons.assessment.Rating (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.assessment;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The rating of a file stored in the file itself, as a tag {@code @<Product>.Rating <COLOR> Hash: <hash>} (e.g. in a
 * comment). The hash is the MD5 (hex) of the file content without the tag line; a rating whose hash does not match the
 * content any more (the file changed after it was rated) counts as yellow.
 */
public class Rating {

	/** The pattern of the rating tag. */
	private static final Pattern RATING_PATTERN = Pattern
			.compile("@\\w+\\.Rating\\s+(RED|YELLOW|GREEN)(?:\\s+Hash:\\s*([0-9a-fA-F]+))?[^\\n]*\\n?");

	/** The stored color, or {@code null} if the content has no rating tag. */
	private final ETrafficLightColor storedRating;

	/** Whether the stored hash matches the content (or no hash is stored). */
	private final boolean hashMatches;

	/** Reads the rating from the content. */
	public Rating(String content) {
		Matcher matcher = RATING_PATTERN.matcher(content);
		if (!matcher.find()) {
			storedRating = null;
			hashMatches = false;
			return;
		}
		storedRating = ETrafficLightColor.valueOf(matcher.group(1));
		String storedHash = matcher.group(2);
		String contentWithoutTag = content.substring(0, matcher.start()) + content.substring(matcher.end());
		hashMatches = storedHash == null
				|| storedHash.equalsIgnoreCase(DigestUtils.md5Hex(contentWithoutTag.getBytes(StandardCharsets.UTF_8)));
	}

	/** Returns the stored color, or {@code null} if the content has no rating tag. */
	public ETrafficLightColor getStoredRating() {
		return storedRating;
	}

	/** Returns the rating: the stored color if the hash matches, else yellow ({@code null} if there is no tag). */
	public ETrafficLightColor getRating() {
		if (storedRating == null || hashMatches) {
			return storedRating;
		}
		return ETrafficLightColor.YELLOW;
	}
}
