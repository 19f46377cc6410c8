package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Fragment containing information about the system the instance runs on. */
public class SystemInformation {

	@JsonProperty("javaVersion")
	private final String javaVersion;

	@JsonProperty("operatingSystem")
	private final String operatingSystem;

	/**
	 * Both strings are taken as given, with no check of their format.
	 */
	public SystemInformation(String javaVersion, String operatingSystem) {
		this.javaVersion = javaVersion;
		this.operatingSystem = operatingSystem;
	}
}
