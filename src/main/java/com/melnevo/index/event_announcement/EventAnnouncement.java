package com.melnevo.index.event_announcement;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Single event announcement
 *
 * @param eventId          A user-facing ID for the event announcement (generated)
 * @param startIsoDateTime The timestamp when the event starts
 * @param endIsoDateTime   The timestamp when the event ends
 * @param timezone         The timezone in which this event takes place
 * @param headline         The event announcement title/headline
 * @param description      The details / description text related to this event
 * @param learnMoreUrl     The "call to action" link URL
 */
@ExportToTypeScript
public record EventAnnouncement(
		@Parameter(description = "The ID of the event") @JsonProperty("eventId") String eventId,
		@Parameter(description = "The timestamp when the event starts") @JsonProperty("startIsoDateTime") String startIsoDateTime,
		@Parameter(description = "The timestamp when the event ends") @JsonProperty("endIsoDateTime") String endIsoDateTime,
		@Parameter(description = "The timezone of the event") @JsonProperty("timezone") String timezone,
		@Parameter(description = "The headline of the event announcement") @JsonProperty("headline") String headline,
		@Parameter(description = "The description/details text of the event announcement") @JsonProperty("description") String description,
		@Parameter(description = "The URL to which the 'learn more' link should point") @JsonProperty("learnMoreUrl") String learnMoreUrl)
		implements Serializable, Comparable<EventAnnouncement> {

	private static final long serialVersionUID = 1L;

	/**
	 * Parses the stored ISO string, which must carry an offset or zone, and converts it to the
	 * same instant in the event's timezone. Throws on an unparsable date or an unknown zone id.
	 */
	public ZonedDateTime getStartTime() {
		return ZonedDateTime.parse(startIsoDateTime).withZoneSameInstant(ZoneId.of(timezone));
	}

	/**
	 * Same parsing and conversion as the start time; used to decide whether an event has ended.
	 */
	public ZonedDateTime getEndTime() {
		return ZonedDateTime.parse(endIsoDateTime).withZoneSameInstant(ZoneId.of(timezone));
	}

	/**
	 * Orders by start instant only, so two events with the same start compare as equal even if
	 * their other fields differ. This ordering is not consistent with equals.
	 */
	@Override
	public int compareTo(@NonNull EventAnnouncement other) {
		return getStartTime().compareTo(other.getStartTime());
	}
}
