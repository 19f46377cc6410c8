package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Enumeration names for additional elements in the {@code PolarionWorkItem}. All elements met here should also be added
 * to at least one of the enums in {@link EPolarionExtractionField} so the elements are truly retrieved. The method
 * {@link #readableNamesAsList()} returns the readable names of the enum constants as a list.
 */
public enum EPolarionAdditionalFieldName {
	/** If generating the components field manually from the categories array. */
	COMPONENTS("Components"),
	/**
	 * The severity field. Since both severity and resolution have a mapping to enums in the {@code Requirement} class,
	 * this needs to hold.
	 */
	SEVERITY("Severity"),
	/** The resolution field. Needs to hold also for the resolution field. */
	RESOLUTION("Resolution");

	/** Readable name of the field. */
	private final String readableName;

	/**
	 * The readable name is what callers show and match, not the constant name.
	 */
	EPolarionAdditionalFieldName(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readableName. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the {@link #readableName readable names} of the enums hold here as a list. */
	public static List<String> readableNamesAsList() {
		// The order of the list follows the constant declaration order.
		return Arrays.stream(values())
				.map(EPolarionAdditionalFieldName::getReadableName)
				.collect(Collectors.toList());
	}

}
