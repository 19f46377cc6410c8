// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestDetails (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** The details of a test (its implementation, location and when it last changed). */
public class TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp of the commit in which the test last changed. */
	private long lastChangedTimestamp;

	/** The content of the test as reported (e.g. a hash of it), may be {@code null}. */
	private @Nullable String content;

	/** The hash of the test's implementation in the code, may be {@code null}. */
	private @Nullable String implementationHash;

	/** The location of the test in the code, may be {@code null}. */
	private @Nullable TextRegionLocation location;

	/** The location of the test including its leading comment, may be {@code null}. */
	private @Nullable TextRegionLocation locationWithComment;

	/** Further properties of the test (name to value). */
	private LinkedHashMap<String, String> properties = new LinkedHashMap<>();

	/** Creates the details of a test known from a report, with the reported content. */
	public TestDetails(@Nullable String content) {
		this.content = content;
	}

	/** Creates the details of a test found in the code. */
	public TestDetails(String implementationHash, long lastChangedTimestamp, TextRegionLocation location) {
		this(implementationHash, lastChangedTimestamp, location, location);
	}

	/** Creates the details of a test found in the code, with its location including its leading comment. */
	public TestDetails(String implementationHash, long lastChangedTimestamp, TextRegionLocation location,
			TextRegionLocation locationWithComment) {
		this.implementationHash = implementationHash;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.location = location;
		this.locationWithComment = locationWithComment;
	}

	/** Returns the timestamp of the commit in which the test last changed. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Sets the timestamp of the commit in which the test last changed. */
	public void setLastChangedTimestamp(long lastChangedTimestamp) {
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** Returns the reported content of the test. */
	public @Nullable String getContent() {
		return content;
	}

	/** Sets the reported content of the test. */
	public void setContent(@Nullable String content) {
		this.content = content;
	}

	/** Returns the hash of the test's implementation. */
	public @Nullable String getImplementationHash() {
		return implementationHash;
	}

	/** Sets the hash of the test's implementation. */
	public void setImplementationHash(@Nullable String implementationHash) {
		this.implementationHash = implementationHash;
	}

	/** Returns the location of the test in the code. */
	public @Nullable TextRegionLocation getLocation() {
		return location;
	}

	/** Sets the location of the test in the code. */
	public void setLocation(@Nullable TextRegionLocation location) {
		this.location = location;
	}

	/** Returns the location of the test including its leading comment. */
	public @Nullable TextRegionLocation getLocationWithComment() {
		return locationWithComment;
	}

	/** Sets the location of the test including its leading comment. */
	public void setLocationWithComment(@Nullable TextRegionLocation locationWithComment) {
		this.locationWithComment = locationWithComment;
	}

	/** Returns the further properties of the test (changeable). */
	public LinkedHashMap<String, String> getProperties() {
		return properties;
	}

	/** Sets the further properties of the test. */
	public void setProperties(@Nullable Map<String, String> properties) {
		this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
	}
}
