package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A work item type defined in a Polarion project: its ID, its name and the abbreviation used for work items of this
 * type.
 */
@ExportToTypeScript
public class PolarionWorkItemType implements Serializable {

	/** Kept fixed so serialized instances stay readable while the field layout is unchanged. */
	private static final long serialVersionUID = 1L;

	/** The ID of the type. */
	@JsonProperty("id")
	private final String id;

	/** The name of the type. */
	@JsonProperty("name")
	private final String name;

	/** The abbreviation for work items of this type. */
	@JsonProperty("abbreviation")
	private final String abbreviation;

	/** Constructor. */
	@JsonCreator
	public PolarionWorkItemType(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("abbreviation") String abbreviation) {
		// Jackson calls this constructor with the JSON properties of the same names, and a missing
		// property arrives as null. No argument is checked, so a null id, name or abbreviation is
		// kept and returned as is by the getters.
		this.id = id;
		this.name = name;
		this.abbreviation = abbreviation;
	}

	/** Returns the ID of the type. */
	public String getId() {
		return id;
	}

	/** Returns the name of the type. */
	public String getName() {
		return name;
	}

	/** Returns the abbreviation for work items of this type. */
	public String getAbbreviation() {
		return abbreviation;
	}
}
