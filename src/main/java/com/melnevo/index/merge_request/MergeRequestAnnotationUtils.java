package com.melnevo.index.merge_request;

import java.util.regex.Pattern;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class MergeRequestAnnotationUtils {

	/**
	 * Check if the description contains the comment limit warning. We need to strip the description of any digits from
	 * placeholders and URLs for an accurate comparison.
	 */
	public static boolean descriptionContainsCommentLimitWarning(String description) {
		// Digits and URLs are stripped from both sides before comparing, so the counts and links
		// filled into the warning do not matter; the template only loses its placeholders, which
		// is why it is trimmed.
		String tmpDescription = description.replaceAll("\\d+", "");
		// Match URL
		tmpDescription = tmpDescription.replaceAll("http[s]?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", "");
		return tmpDescription
				.contains(("\nThere are %s added findings. This number exceeds the set limit for findings to be " +
						"shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings " +
						"details.\n\n").replaceAll("%s", "").trim());
	}

	/**
	 * Removes the existing badge from the description and adds the new set of badges to the description.
	 */
	public static void updateDescription(String oldDescription, String melnevoBadges, String startMarker,
										 String endMarker,
										 boolean badgeAtTopPosition,
										 CollectionUtils.ConsumerWithException<String, ServiceCallException> updateDescription)
			throws ServiceCallException {
		if (oldDescription == null) {
			oldDescription = "";
		}
		// DOTALL with a greedy match removes everything from the first start marker to the last
		// end marker, plus the whitespace after it; markers are trimmed so line breaks around them
		// do not block a match.
		String oldDescriptionWithRemovedBadge = Pattern.compile(
				Pattern.quote(startMarker.trim()) + ".*" + Pattern.quote(endMarker.trim()) + "\\s*", Pattern.DOTALL
		).matcher(oldDescription).replaceAll("");

		String newDescription;
		// Null or empty badges only remove the old block; cutMelnevoMarkersFromDescription
		// relies on this.
		if (!StringUtils.isEmpty(melnevoBadges)) {
			newDescription = getMergeRequestDescriptionWithBadge(
					oldDescriptionWithRemovedBadge.trim(),
					startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker,
					badgeAtTopPosition
			);
		} else {
			newDescription = oldDescriptionWithRemovedBadge;
		}

		// The comparison ignores surrounding whitespace, so the platform is only called on real
		// content changes.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	public static String compileDescriptionWithLimitCommentWarning(String commentLimitWarningExceededMessage,
																   String oldDescription, String startMarker,
																   String endMarker,
																   boolean badgeAtTopPosition) {
		// With both markers present, the warning is put just before the end marker, inside the
		// Melnevo block, so a later badge update replaces it. Otherwise it is attached like a
		// badge block.
		int indexEndMarker = oldDescription.indexOf(endMarker);
		StringBuilder descriptionBuilder = new StringBuilder();
		if (oldDescription.contains(startMarker) && indexEndMarker > -1) {
			descriptionBuilder.append(oldDescription, 0, indexEndMarker);
			descriptionBuilder.append(commentLimitWarningExceededMessage);
			descriptionBuilder.append(oldDescription.substring(indexEndMarker));
			return descriptionBuilder.toString();

		}
		return getMergeRequestDescriptionWithBadge(oldDescription, commentLimitWarningExceededMessage, badgeAtTopPosition);
	}

	/**
	 * Removes the Melnevo markers and everything between them from the description.
	 */
	public static void cutMelnevoMarkersFromDescription(String description, String startMarker, String endMarker,
														  CollectionUtils.ConsumerWithException<String, ServiceCallException> updateDescription)
			throws ServiceCallException {
		updateDescription(description, null, startMarker, endMarker, false, updateDescription);
	}

	private static String getMergeRequestDescriptionWithBadge(String description, String melnevoBadgesWithMarkers,
															  boolean badgeAtTopPosition) {
		if (badgeAtTopPosition) {
			return melnevoBadgesWithMarkers + "\n\n" + description;
		} else {
			return description + "\n\n" + melnevoBadgesWithMarkers;
		}
	}
}
