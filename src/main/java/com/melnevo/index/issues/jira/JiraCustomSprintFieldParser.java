package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the names of the sprints from the value of the Jira "Sprint" field, which is either a list of sprint objects
 * (JSON, with a "name") or of their string forms such as
 * {@code com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=1,rapidViewId=2,state=CLOSED,name=Sprint 1,...]}.
 */
public class JiraCustomSprintFieldParser {

	/** Matches the name of a sprint in the string form. */
	private static final Pattern STRING_FORM_NAME_PATTERN = Pattern.compile("[\\[,]name=([^,\\]]*)");

	/** Matches the name of a sprint in JSON. */
	private static final Pattern JSON_NAME_PATTERN = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** Returns the names of the sprints in the value, separated by ", "; empty if there are none. */
	public static String getSprintNamesOrEmpty(String value) {
		// A missing field value yields the empty string, never null.
		if (value == null) {
			return "";
		}
		List<String> names = new ArrayList<>();
		Matcher matcher = STRING_FORM_NAME_PATTERN.matcher(value);
		while (matcher.find()) {
			names.add(matcher.group(1).trim());
		}
		// The JSON pattern is tried only if the string form found nothing, so names from the two
		// forms are never mixed.
		if (names.isEmpty()) {
			matcher = JSON_NAME_PATTERN.matcher(value);
			while (matcher.find()) {
				names.add(matcher.group(1));
			}
		}
		// Example: two sprints "Sprint 1" and "Sprint 2" give "Sprint 1, Sprint 2", and no sprints
		// give "".
		return String.join(", ", names);
	}
}
