package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Descriptor of a dashboard template: a dashboard layout that users can create new dashboards from.
 */
@ExportToTypeScript
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/**
	 * The serialization version; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The optional description of this template. */
	@JsonProperty("description")
	public @Nullable String description;
}
