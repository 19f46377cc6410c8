package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a test element (test or test parameter) together with its details.
 */
public class V66TestDetails implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path of the test element this testDetails are attached to.
	 */
	public final String uniformPath;

	/** The path to the test implementation, if available in the test details. */
	private final @Nullable String sourcePath;

	/**
	 * Annotations providing details about a test element.
	 */
	private final @Nullable String content;

	/**
	 * The last imported timestamp of the test details.
	 */
	private long lastChangedTimestamp;

	/** Additional properties of the test element */
	private final LinkedHashMap<String, String> properties = null;

	/** Constructor. */
	public V66TestDetails() {
		// The no-argument constructor leaves every field empty, so its values only come from
		// deserialization.
		super();
		uniformPath = null;
		content = null;
		sourcePath = null;
		// 0 means no import timestamp has been set.
		lastChangedTimestamp = 0;
	}

	/**
	 * @return the content of this test detail element. Returns null when this test element has no further details attached.
	 */
	public String getContent() {
		// This may return null even though the return type has no @Nullable annotation.
		return content;
	}

	@Override
	public String toString() {
		// This returns null for an instance that was built with the constructor rather than
		// deserialized.
		return uniformPath;
	}

}
