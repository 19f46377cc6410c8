package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Grants a user, group or project (named by its id) a right on a dashboard. */
@ExportToTypeScript
public class DashboardAccessEntry implements Serializable {

	/** {@link java.io.Serializable} version identifier. */
	private static final long serialVersionUID = 1L;

	/** The granted right. */
	@JsonProperty("accessRight")
	public EDashboardAccessRight accessRight;

	/** The name of the user or group, or the public id of the project, the right is granted to. */
	@JsonProperty("userOrGroup")
	public String userOrGroup;
}
