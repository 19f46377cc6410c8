/*
 * Immutable, Jackson-serializable summary of one instance comparison computation: its ID, status,
 * options, remote instance name and version, global results, per-project contributor names,
 * creation time and error message. All fields are set once through the JSON creator. The
 * property-name constants keep the field annotations and creator parameters under the same JSON
 * names. Only status, error, global results and the contributor map have getters, and these return
 * the stored references without copying.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.version.Version;

/** Reduced, serializable view of an instance comparison computation. */
@ExportToTypeScript
public class ReducedInstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";
	private static final String STATUS_PROPERTY = "status";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String REMOTE_INSTANCE_NAME_PROPERTY = "remoteInstanceName";
	private static final String REMOTE_INSTANCE_VERSION_PROPERTY = "remoteInstanceVersion";
	private static final String GLOBAL_RESULTS_PROPERTY = "globalResults";
	private static final String CONTRIBUTORS_BY_PROJECT_PROPERTY = "contributorsByProject";
	private static final String CREATED_ON_PROPERTY = "createdOn";
	private static final String ERROR_PROPERTY = "error";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	@JsonProperty(STATUS_PROPERTY)
	private final EInstanceComparisonStatus status;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	@JsonProperty(REMOTE_INSTANCE_NAME_PROPERTY)
	private final String remoteInstanceName;

	/**
	 * May be null; the nullness annotation marks it optional on both the field and the creator
	 * parameter.
	 */
	@JsonProperty(REMOTE_INSTANCE_VERSION_PROPERTY)
	private final @Nullable Version remoteInstanceVersion;

	@JsonProperty(GLOBAL_RESULTS_PROPERTY)
	private final List<InstanceComparisonResultBase> globalResults;

	/**
	 * Maps each string key to a list of strings; the constructor keeps the passed map object
	 * itself.
	 */
	@JsonProperty(CONTRIBUTORS_BY_PROJECT_PROPERTY)
	private final Map<String, List<String>> contributorsByProject;

	/**
	 * A primitive long, so unlike the version and error fields it can never hold null.
	 */
	@JsonProperty(CREATED_ON_PROPERTY)
	private final long createdOn;

	/**
	 * Nullable message text; this class does not tie its presence to the status value.
	 */
	@JsonProperty(ERROR_PROPERTY)
	private final @Nullable String error;

	@JsonCreator
	public ReducedInstanceComparisonComputation(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(STATUS_PROPERTY) EInstanceComparisonStatus status,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options,
			@JsonProperty(REMOTE_INSTANCE_NAME_PROPERTY) String remoteInstanceName,
			@JsonProperty(REMOTE_INSTANCE_VERSION_PROPERTY) @Nullable Version remoteInstanceVersion,
			@JsonProperty(GLOBAL_RESULTS_PROPERTY) List<InstanceComparisonResultBase> globalResults,
			@JsonProperty(CONTRIBUTORS_BY_PROJECT_PROPERTY) Map<String, List<String>> contributorsByProject,
			@JsonProperty(CREATED_ON_PROPERTY) long createdOn,
			@JsonProperty(ERROR_PROPERTY) @Nullable String error) {
		this.id = id;
		this.status = status;
		this.options = options;
		this.remoteInstanceName = remoteInstanceName;
		this.remoteInstanceVersion = remoteInstanceVersion;
		this.globalResults = globalResults;
		this.contributorsByProject = contributorsByProject;
		this.createdOn = createdOn;
		this.error = error;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	public @Nullable String getError() {
		return error;
	}

	public List<InstanceComparisonResultBase> getGlobalResults() {
		return globalResults;
	}

	public Map<String, List<String>> getContributorsByProject() {
		return contributorsByProject;
	}

}
