package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Corresponding to the Json Model 'PolarionWorkItemLinkRole' this class holds
 * the ID plus the name and oppositeName in case the roles has them set.
 */
@ExportToTypeScript
public class PolarionWorkItemLinkRole implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id of the {@link PolarionWorkItemLinkRole}
	 */
	@JsonProperty("id")
	private final String id;

	/**
	 * The name of the {@link PolarionWorkItemLinkRole}
	 */
	@Nullable
	@JsonProperty("name")
	private final String name;

	/**
	 * The oppositeName of the {@link PolarionWorkItemLinkRole}
	 */
	@Nullable
	@JsonProperty("oppositeName")
	private final String oppositeName;

	/**
	 * The constructor, please see the class docs.
	 */
	@JsonCreator
	public PolarionWorkItemLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("oppositeName") String oppositeName) {
		// Name and opposite name may be null when the role does not define them; only the id is
		// expected to be set.
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	/**
	 * The id of the {@link PolarionWorkItemLinkRole}
	 */
	public String getId() {
		return id;
	}

	/**
	 * The name of the {@link PolarionWorkItemLinkRole}
	 */
	public String getName() {
		return name;
	}

	/**
	 * The oppositeName of the {@link PolarionWorkItemLinkRole}
	 */
	public String getOppositeName() {
		return oppositeName;
	}
}
