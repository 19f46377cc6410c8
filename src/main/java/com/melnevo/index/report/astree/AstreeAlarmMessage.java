package com.melnevo.index.report.astree;

/** An alarm reported by Astree: its type, message and location (by id). */
public class AstreeAlarmMessage {

	/** The type of the alarm. */
	private final String type;

	/** The message. */
	private final String message;

	/** The id of the location of the alarm. */
	private final String locationId;

	/** Constructor. */
	public AstreeAlarmMessage(String type, String message, String locationId) {
		// The location is kept only by id. It is meant to match the id of an AstreeLocation from
		// the same report, and nothing here checks that it does.
		this.type = type;
		this.message = message;
		this.locationId = locationId;
	}

	/** Returns the type of the alarm. */
	public String getType() {
		return type;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the id of the location of the alarm. */
	public String getLocationId() {
		return locationId;
	}
}
