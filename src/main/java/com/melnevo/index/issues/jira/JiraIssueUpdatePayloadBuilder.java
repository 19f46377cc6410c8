/*
 * Collects issue field values in one JSON object and on build wraps it under a "fields" key and
 * serializes it; for example, withIssueDescription("x") followed by build() yields
 * {"fields":{"description":"x"}}.
 */
package com.melnevo.index.issues.jira;

import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONObject;

/**
 * Builder for Jira issue update payloads
 */
public class JiraIssueUpdatePayloadBuilder {

	private final JSONObject payload;

	private final JSONObject issueFields;

	public JiraIssueUpdatePayloadBuilder() {
		payload = new JSONObject();
		issueFields = new JSONObject();
	}

	public JSONObject getIssueFields() {
		return issueFields;
	}

	public JiraIssueUpdatePayloadBuilder withIssueDescription(String data) {
		issueFields.put("description", data);
		return this;
	}

	/**
	 * @param customFieldId The 'customfield_' prefix is added if missing
	 */
	public JiraIssueUpdatePayloadBuilder withCustomField(String customFieldId, String data) {
		// Setting the same field again replaces its earlier value, since JSONObject.put overwrites
		// an existing key.
		issueFields.put(StringUtils.ensureStartsWith(customFieldId, "customfield_"), data);
		return this;
	}

	public String build() {
		return payload.put("fields", issueFields).toString();
	}
}
