package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents information to import sent from an external tool to melnevo
 * abstracted by an internal representation.
 */

@ExportToTypeScript
public class ExternalToolIssueFieldResultBase {

	@JsonProperty("errorMessage")
	protected final String errorMessage;

	/**
	 * The error message may be empty but is expected not to be null, since successful results pass
	 * an empty string.
	 */
	public ExternalToolIssueFieldResultBase(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**  Returns the errorMessage if any, empty string otherwise */
	@VisibleForTesting
	public String getErrorMessage() {
		// An empty string means the request succeeded.
		return errorMessage;
	}
}
