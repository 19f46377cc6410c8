/*
 * Value object pairing a uniform path string with an offset region, used to identify a method by
 * location. Equality, hashing and ordering all use both fields, so instances can serve as map keys
 * and be sorted. Jackson reads and writes it through the named properties, and MethodInfoIndex
 * converts it to and from a single string index key.
 */
package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A uniform path and a region. Can be used to identify a method location without
 * the possibility to associate {@link MethodInfo}.
 */
@ExportToTypeScript
public final class MethodLocation implements Comparable<MethodLocation>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String REGION_PROPERTY = "region";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(REGION_PROPERTY)
	private final OffsetBasedRegion region;

	/**
	 * Jackson builds instances through this constructor, so its parameter names must match the
	 * property names on the fields for serialized objects to read back.
	 */
	@JsonCreator
	public MethodLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
						  @JsonProperty(REGION_PROPERTY) OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/**
	 * Stores the string form of the path; a null uniformPath throws NullPointerException here.
	 */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this(uniformPath.toString(), region);
	}

	public OffsetBasedRegion getRegion() {
		return region;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(MethodLocation o) {
		// Orders by path, then by region. The nullsFirst wrapper only matters for a null argument:
		// since this is never null, compareTo(null) returns a positive value.
		return Comparator.nullsFirst(Comparator.comparing(MethodLocation::getUniformPath)
				.thenComparing(MethodLocation::getRegion)).compare(this, o);
	}

	@Override
	public int hashCode() {
		return Objects.hash(region, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails instanceof and yields false. Both fields are compared
		// null-tolerantly, matching the fields hashed in hashCode.
		if (obj instanceof MethodLocation) {
			MethodLocation other = (MethodLocation) obj;
			return Objects.equals(region, other.region) && Objects.equals(uniformPath, other.uniformPath);
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}

	/**
	 * Creates a path and region base key for the given method location.
	 */
	public String toIndexKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * Returns a method location from the given index key.
	 *
	 * @param key base on uniform path and region.
	 */
	public static MethodLocation fromIndexKey(String key) {
		// Rejects a null key before any parsing is attempted.
		CCSMAssert.isNotNull(key,
				"Tried to interpret null as a MethodLocation. This usually happens when you're working with predecessors of MethodInfos, which may contain dummy values with null keys that need to be handled explicitly");
		// MethodInfoIndex splits the key into its path and region, the same class toIndexKey uses
		// to build keys.
		Pair<String, OffsetBasedRegion> parsedKey = MethodInfoIndex.getUniformPathAndRegionFromKey(key);
		return new MethodLocation(parsedKey.getFirst(), parsedKey.getSecond());
	}
}
