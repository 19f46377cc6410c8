/*
 * Mutable status record for one snapshot creation run, serialized with Jackson. It starts
 * IN_PROGRESS with empty input lists and zero workload. The snapshot trigger clears the lists,
 * sets the workload and appends global and project contributions. It finally calls setCompleted
 * or, on any throwable, setFailed. The creator takes only the ID, options, instance name and
 * version; createdOn is stamped from the system clock when the constructor runs, and the remaining
 * fields start from their initializers.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.version.Version;

/**
 * Status of a comparison snapshot creation, holding the collected global and project comparison contributions.
 */
@ExportToTypeScript
public class InstanceComparisonSnapshotCreation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String INSTANCE_NAME_PROPERTY = "instanceName";
	private static final String MELNEVO_VERSION_PROPERTY = "melnevoVersion";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * Starts IN_PROGRESS and changes only through setCompleted or setFailed.
	 */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonSnapshotCreationOptions options;

	/**
	 * The getter returns this list directly, so callers such as the trigger clear and read this
	 * same list.
	 */
	@JsonProperty("globalComparisonInputs")
	private final List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();

	@JsonProperty("projectComparisonInputs")
	private final List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();

	@JsonProperty("error")
	private @Nullable String error = null;

	@JsonProperty("workload")
	private int workload = 0;

	@JsonProperty("createdOn")
	private final long createdOn;

	@JsonProperty(INSTANCE_NAME_PROPERTY)
	private final String instanceName;

	/**
	 * A plain list: adding an ID twice stores it twice, and removing it drops only the first
	 * match.
	 */
	@JsonProperty("associatedComparisonComputationIds")
	private final List<String> associatedComparisonComputationIds = new ArrayList<>();

	@JsonProperty(MELNEVO_VERSION_PROPERTY)
	private final @Nullable Version melnevoVersion;

	@JsonCreator
	public InstanceComparisonSnapshotCreation(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonSnapshotCreationOptions options,
			@JsonProperty(INSTANCE_NAME_PROPERTY) String instanceName,
			@JsonProperty(MELNEVO_VERSION_PROPERTY) @Nullable Version melnevoVersion) {
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		this.melnevoVersion = melnevoVersion;
		// Milliseconds since the epoch at the moment of construction.
		this.createdOn = System.currentTimeMillis();
	}

	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	public void addGlobalComparisonContribution(GlobalComparisonContributionBase input) {
		globalComparisonInputs.add(input);
	}

	public void addProjectComparisonContribution(ProjectComparisonContributionBase input) {
		projectComparisonInputs.add(input);
	}

	public List<GlobalComparisonContributionBase> getGlobalComparisonInputs() {
		return globalComparisonInputs;
	}

	public List<ProjectComparisonContributionBase> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	public void setWorkload(int workload) {
		this.workload = workload;
	}

	public String getId() {
		return id;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public @Nullable Version getMelnevoVersion() {
		return melnevoVersion;
	}

	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	public void removeAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.remove(comparisonId);
	}

	public void setFailed(Throwable error) {
		// Logs the full throwable but keeps only its message, which is null for throwables created
		// without one.
		LOGGER.error("Failure during snapshot creation", error);
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}

}
