/*
 * Immutable, serializable value for a work item link role: an id plus an optional name and
 * opposite name, built by Jackson through the annotated constructor and marked for TypeScript
 * export.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class PolarionWorkItemLinkRole implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;

	@JsonProperty("name")
	@Nullable
	private final String name;

	@JsonProperty("oppositeName")
	@Nullable
	private final String oppositeName;

	/**
	 * Jackson fills each argument from the JSON property of the same name; name and oppositeName
	 * stay null when absent from the input.
	 */
	@JsonCreator
	public PolarionWorkItemLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("oppositeName") String oppositeName) {
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOppositeName() {
		return oppositeName;
	}
}
