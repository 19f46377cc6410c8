package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/** A custom field of Jira issues that is read into the issues: its name, its id and whether it holds a user. */
public class CustomJiraField {

	/** The (display) name of the field. */
	private final String name;

	/** The id of the field, e.g. "customfield_10001". */
	private final String fieldId;

	/** Whether the field holds a user (whose user name is read instead of the display name). */
	private final boolean isUser;

	/** Constructor. */
	public CustomJiraField(String name, String fieldId, boolean isUser) {
		// No argument is checked, so a null name or id is stored and returned as given.
		this.name = name;
		this.fieldId = fieldId;
		this.isUser = isUser;
	}

	/** Returns the (display) name of the field. */
	public String getName() {
		return name;
	}

	/** Returns the id of the field. */
	public String getFieldId() {
		return fieldId;
	}

	/** Returns whether the field holds a user. */
	public boolean isUser() {
		return isUser;
	}

	/** Returns the names of the fields, in order. */
	public static ArrayList<String> getNames(List<CustomJiraField> fields) {
		// Names keep the input order, so for the same list they line up by index with the ids from
		// getFieldIds.
		ArrayList<String> names = new ArrayList<>();
		for (CustomJiraField field : fields) {
			names.add(field.name);
		}
		return names;
	}

	/** Returns the ids of the fields, in order. */
	public static List<String> getFieldIds(List<CustomJiraField> fields) {
		List<String> ids = new ArrayList<>();
		for (CustomJiraField field : fields) {
			ids.add(field.fieldId);
		}
		return ids;
	}
}
