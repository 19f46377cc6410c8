package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.Arrays;

/**
 * Enumeration to hold constant field names which are used when requesting the Polarion server for documents to fill
 * our fields. For possible attributes and fields provided in the web service views, please refer to the {@code
 * Polarion Extension and Integration Guide}.
 */
public enum EPolarionExtractionField {
	/** The ID of the work item. */
	ID("id"),
	/** The title of the work item. */
	TITLE("title"),
	/** The description of the work item. */
	DESCRIPTION("description"),
	/** The Polarion field which contains the work item author's username. */
	AUTHOR("author"),
	/** Date of creation of the work item. */
	CREATED("created"),
	/** Date of the last update of the work item. */
	UPDATED("updated"),
	/** All users which have been assigned a work item. */
	ASSIGNEE("assignee"),
	/** The severity of a Polarion requirement. */
	SEVERITY("severity"),
	/** The status of a Polarion requirement. */
	STATUS("status"),
	/** Categories the work item has been assigned to. In other words, this field's values are the work item components.  */
	CATEGORIES("categories"),
	/** Links to parent/child requirements. */
	LINKED_WORK_ITEMS("linkedWorkItems"),
	/** The polarion resolution field, if providing any additional information. */
	RESOLUTION("resolution"),
	/** The type of the work item. */
	TYPE("type");

	/**  The name of the field in polarion. */
	private final String polarionFieldName;

	/** Returns the string value of the attribute name on polarion side. */
	public String getPolarionFieldName() {
		return polarionFieldName;
	}

	EPolarionExtractionField(String polarionFieldName) {
		this.polarionFieldName = polarionFieldName;
	}

	/** Returns all values in the enum which can be used at retrieving the polarion work items. */
	public static String[] valuesAsArray() {
		// Every constant is requested, so adding a constant widens each work item fetch and
		// removing one leaves that field unfilled.
		EPolarionExtractionField[] enums = EPolarionExtractionField.values();
		return Arrays.stream(enums)
				.map(EPolarionExtractionField::getPolarionFieldName)
				.toArray(String[]::new);
	}
}
