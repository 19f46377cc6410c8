/*
 * Jackson data holder for one analysis-tool rule. Each public field binds the JSON property of the
 * same name, and severity, language and type may stay null.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A rule of an analysis tool, as read from JSON.
 */
public class Rule {

	@JsonProperty("id")
	public String id;

	@JsonProperty("message")
	public String message;

	@JsonProperty("description")
	public String description;

	@JsonProperty("category")
	public String category;

	@JsonProperty("severity")
	public @Nullable String severity;

	@JsonProperty("language")
	public @Nullable String language;

	@JsonProperty("type")
	public @Nullable String type;

}
