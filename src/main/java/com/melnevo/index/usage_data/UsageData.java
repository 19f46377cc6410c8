package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The usage data of an instance that is reported: instance, license and version always, the other sections only if
 * the reporting option includes them (sections not set are left out of the JSON).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageData {

	/**
	 * The three identifying fields are final and set only by the constructor. The optional
	 * sections below are not.
	 */
	@JsonProperty("instanceId")
	private final String instanceId;

	@JsonProperty("licenseId")
	private final String licenseId;

	@JsonProperty("version")
	private final String version;

	/**
	 * Optional sections stay null until set, and NON_NULL leaves them out of the JSON. Setting one
	 * back to null removes it again.
	 */
	@JsonProperty("users")
	private UserCounts users;

	@JsonProperty("developers")
	private UserCounts developers;

	@JsonProperty("systemInformation")
	private SystemInformation systemInformation;

	/**
	 * NON_NULL drops only null, so an empty map is still written as an empty object.
	 */
	@JsonProperty("userAgentInformation")
	private Map<String, Integer> userAgentInformation;

	@JsonProperty("sapVersions")
	private SapVersionCounts sapVersions;

	@JsonProperty("projects")
	private ProjectConfigurationOverview projects;

	@JsonProperty("features")
	private FeatureUsageCounts features;

	@JsonProperty("errors")
	private ErrorStatistics errors;

	/** Constructor. */
	public UsageData(String instanceId, String licenseId, String version) {
		this.instanceId = instanceId;
		this.licenseId = licenseId;
		this.version = version;
	}

	/** Sets the counts of active users. */
	public void setUsers(UserCounts users) {
		this.users = users;
	}

	/** Sets the counts of active developers (commit authors). */
	public void setDevelopers(UserCounts developers) {
		this.developers = developers;
	}

	/** Sets the information about the system. */
	public void setSystemInformation(SystemInformation systemInformation) {
		this.systemInformation = systemInformation;
	}

	/** Sets the frequencies of the user agents. */
	public void setUserAgentInformation(Map<String, Integer> userAgentInformation) {
		this.userAgentInformation = userAgentInformation;
	}

	/** Sets the frequencies of the SAP versions. */
	public void setSapVersions(SapVersionCounts sapVersions) {
		this.sapVersions = sapVersions;
	}

	/** Sets the overview of the project configurations. */
	public void setProjects(ProjectConfigurationOverview projects) {
		this.projects = projects;
	}

	/** Sets the counts of used features. */
	public void setFeatures(FeatureUsageCounts features) {
		this.features = features;
	}

	/** Sets the error statistics. */
	public void setErrors(ErrorStatistics errors) {
		this.errors = errors;
	}
}
