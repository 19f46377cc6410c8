package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A dataclass grouping information that is relevant for a test implementation. */
@ExportToTypeScript
public class TestImplementation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from JSON; set by the index when storing, from the commit that last changed the
	 * hash.
	 */
	@JsonIgnore
	private long lastImplementationHashChangedTimestamp;

	@JsonProperty("name")
	protected @NonNull String name;

	/**
	 * The location of this test implementation (typically the method location).
	 */
	@JsonProperty("location")
	protected @NonNull TextRegionLocation location;

	/**
	 * The extended location of this test implementation (usually the method location + JavaDoc)
	 */
	@JsonProperty("locationWithComment")
	protected @NonNull TextRegionLocation locationWithComment;

	/**
	 * A hash value for the code of this implementation. Never null.
	 */
	@JsonProperty("implementationHash")
	protected @NonNull String implementationHash;

	/**
	 * Dynamic map of free-style properties.
	 */
	@JsonProperty("properties")
	private @NonNull LinkedHashMap<String, String> properties = new LinkedHashMap<>();

	/** Constructor. */
	public TestImplementation(@NonNull String name, @NonNull String implementationHash,
			@NonNull TextRegionLocation location, @NonNull TextRegionLocation locationWithComment) {
		// Properties start empty and are filled through the returned live map.
		this.name = name;
		this.location = location;
		this.locationWithComment = locationWithComment;
		this.implementationHash = implementationHash;
	}

	public @NonNull String getName() {
		return name;
	}

	public @NonNull TextRegionLocation getLocation() {
		return location;
	}

	/**
	 * Exposed for tests only; production code sets location only through the constructor.
	 */
	@VisibleForTesting
	public void setLocation(@NonNull TextRegionLocation location) {
		this.location = location;
	}

	public @NonNull TextRegionLocation getLocationWithComment() {
		return locationWithComment;
	}

	public long getLastImplementationHashChangedTimestamp() {
		return lastImplementationHashChangedTimestamp;
	}

	public void setLastImplementationHashChangedTimestamp(long lastImplementationHashChangedTimestamp) {
		this.lastImplementationHashChangedTimestamp = lastImplementationHashChangedTimestamp;
	}

	public @NonNull String getImplementationHash() {
		return implementationHash;
	}

	@VisibleForTesting
	public void setImplementationHash(@NonNull String implementationHash) {
		this.implementationHash = implementationHash;
	}

	/**
	 * Free-style properties of this test implementation.
	 */
	public @NonNull LinkedHashMap<String, String> getProperties() {
		// Returns the live map, so callers change this object's properties directly.
		return properties;
	}
}
