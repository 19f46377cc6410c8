package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Enumeration of requirement field names which are provided by default. */
public enum EPolarionDefaultWorkItemField {
	/**
	 * Each constant carries the exact field name the polarion API expects; changing a string
	 * changes which field is requested.
	 */
	ID("id"), //
	TITLE("title"), //
	DESCRIPTION("description"), //
	AUTHOR("author"), //
	CREATED("created"), //
	UPDATED("updated"), //
	ASSIGNEE("assignee"), //
	SEVERITY("severity"), //
	STATUS("status"), //
	CATEGORIES("categories"), //
	LINKED_WORK_ITEMS("linkedWorkItems"), //
	LINKED_WORK_ITEMS_DERIVED("linkedWorkItemsDerived"), //
	RESOLUTION("resolution"), //
	TYPE("type"), //
	/**
	 * The document name is requested under the API field "module", not "documentName".
	 */
	DOCUMENT_NAME("module");

	private final String polarionFieldName;

	EPolarionDefaultWorkItemField(String polarionFieldName) {
		this.polarionFieldName = polarionFieldName;
	}

	/** Returns the field name used within the polarion API. */
	public String getPolarionFieldName() {
		return this.polarionFieldName;
	}

	/** Returns {@link #getPolarionFieldName()} for every field as array. */
	public static String[] valuesAsArray() {
		return getPolarionFieldNamesStream().toArray(String[]::new);
	}

	/**
	 * Returns {@link #getPolarionFieldName()} for every field as {@link List}.
	 */
	public static List<String> valuesAsList() {
		return getPolarionFieldNamesStream().collect(Collectors.toList());
	}

	/**
	 * Both public accessors go through this stream, so the array and the list always hold the same
	 * names in declaration order.
	 */
	private static Stream<String> getPolarionFieldNamesStream() {
		return Stream.of(values()).map(EPolarionDefaultWorkItemField::getPolarionFieldName);
	}
}
