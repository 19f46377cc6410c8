/*
 * Carries a list of custom fields from an external tool, or an error message with no fields.
 */
package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class ExternalToolIssueCustomFieldResult extends ExternalToolIssueFieldResultBase {

	@JsonProperty("customFields")
	private final List<ExternalToolIssueCustomField> customFields;

	/**
	 * Jackson builds instances through this constructor, so only errorMessage is read from JSON
	 * and customFields stays empty.
	 */
	@JsonCreator
	public ExternalToolIssueCustomFieldResult(@JsonProperty("errorMessage") String errorMessage) {
		super(errorMessage);
		this.customFields = Collections.emptyList();
	}

	public ExternalToolIssueCustomFieldResult(List<ExternalToolIssueCustomField> customFields) {
		// An empty error message marks success.
		super("");
		this.customFields = customFields;
	}

	public List<ExternalToolIssueCustomField> getCustomFields() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<>(customFields);
	}
}
