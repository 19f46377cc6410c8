package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Enumeration of requirement field names which are not provided by default.
 */
public enum EPolarionAdditionalFieldName {
	COMPONENTS("Components"), //
	SEVERITY("Severity"), //
	RESOLUTION("Resolution"), //
	DOCUMENT_NAME("Document name");

	/**
	 * Human-readable label such as "Document name", as opposed to an API field identifier.
	 */
	private final String readableName;

	EPolarionAdditionalFieldName(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name of the field. */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Returns {@link #getReadableName()} for every field as {@link List}.
	 */
	public static List<String> readableNamesAsList() {
		// The list follows declaration order, so reordering the constants changes the order of the
		// returned names.
		return Arrays.stream(values()).map(EPolarionAdditionalFieldName::getReadableName)
				.collect(Collectors.toList());
	}
}
