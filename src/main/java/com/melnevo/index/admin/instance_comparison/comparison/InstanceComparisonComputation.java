package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.version.Version;

/**
 * Represents a request to compute a comparison between two Melnevo instances
 */
@ExportToTypeScript
public class InstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Jackson property names shared by the fields and the creator parameters, so a rename applies
	 * to both at once.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";

	/** The unique ID of the comparison */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The status */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The options for the request. */
	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName = "";

	/** The global results (not specific to a single project) */
	@JsonProperty("globalResults")
	private final List<InstanceComparisonResultBase> globalResults = new ArrayList<>();

	/** The results for individual projects */
	@JsonProperty("projectResults")
	private final ListMap<String, ProjectComparisonResult> projectResultsByProject = new ListMap<>();

	/** The creation time of the request */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** Error message if the computation of the comparison failed. */
	@JsonProperty("error")
	private @Nullable String error = null;

	/** Version of remote instance, or null */
	@JsonProperty("remoteInstanceMelnevoVersion")
	private @Nullable Version remoteInstanceMelnevoVersion;

	/**
	 * Creates the computation request.
	 *
	 * @param options The options for the request.
	 */
	@JsonCreator
	public InstanceComparisonComputation(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options) {
		// Only id and options come from the creator; createdOn is always reset to the current time
		// here, even when an instance is read back from JSON.
		this.id = id;
		this.options = options;
		// Milliseconds since the epoch; the trigger's timeout check measures one day from this
		// value.
		this.createdOn = System.currentTimeMillis();
	}

	/** Returns the options for the request. */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/**
	 * Returns the results that are not specific to a project.
	 */
	public List<InstanceComparisonResultBase> getGlobalResults() {
		return globalResults;
	}

	/**
	 * Returns the status for this computation
	 */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns the creation time. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the error message if the status is {@link EInstanceComparisonStatus#FAILURE}. */
	public String getError() {
		return error;
	}

	/**
	 * Returns the ID used to identify the computation request.
	 */
	public String getId() {
		return id;
	}

	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	@Nullable
	public Version getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	public ListMap<String, ProjectComparisonResult> getProjectResultsByProject() {
		return projectResultsByProject;
	}

	public void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	/** Set the version of remote instance */
	public void setRemoteInstanceMelnevoVersion(@Nullable Version remoteInstanceMelnevoVersion) {
		this.remoteInstanceMelnevoVersion = remoteInstanceMelnevoVersion;
	}

	public void addGlobalResult(GlobalComparisonResult result) {
		// Empty results are dropped, so an input with no differences adds nothing to the global
		// list.
		if (!result.isEmpty()) {
			globalResults.add(result);
		}
	}

	public void addProjectResult(ProjectComparisonResult result) {
		// Results are grouped by project; a project can collect several results, and empty ones
		// are never stored.
		if (!result.isEmpty()) {
			projectResultsByProject.add(result.getProject(), result);
		}
	}

	/**
	 * Only the message is kept for the client, and it can be null when the throwable has none; the
	 * full stack trace goes to the log only.
	 */
	public void setFailed(Throwable error) {
		LOGGER.error("Failure during comparison computation", error);
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	public void setCompleted() {
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

	/**
	 * Compares both local &amp; remote instance (regarding the processed data options) to list inputs that were not
	 * processed by the other instance.
	 */
	public void addUnprocessedGlobalInputs(Collection<GlobalComparisonContributionBase> localUnprocessedInputs,
										   Collection<GlobalComparisonContributionBase> remoteUnprocessedInputs) {

		// Local-only inputs put the contributor in the local column; remote-only inputs put it in
		// the remote column.
		List<InstanceComparisonDiffEntry> localOnlyGlobalGeneratorNames = extractGeneratorNames(localUnprocessedInputs,
				true);
		List<InstanceComparisonDiffEntry> remoteOnlyGlobalGeneratorNames = extractGeneratorNames(remoteUnprocessedInputs,
				false);

		// If both lists are empty, the result is empty and addGlobalResult drops it.
		addGlobalResult(new GlobalComparisonResult("Comparison inputs", localOnlyGlobalGeneratorNames,
				remoteOnlyGlobalGeneratorNames, Collections.emptyList()));
	}

	/**
	 * Compares both local &amp; remote instance (regarding the processed data options) to list inputs that were not
	 * processed by the other instance.
	 */
	public void addUnprocessedProjectInputs(Collection<ProjectComparisonContributionBase> localUnprocessedInputs,
											Collection<ProjectComparisonContributionBase> remoteUnprocessedInputs) {

		// Groups the unprocessed inputs by project, so each project is checked once below even
		// when it has several contributors.
		Map<String, List<ProjectComparisonContributionBase>> unprocessedLocalInputsByProject =
				localUnprocessedInputs.stream()
						.collect(
								Collectors.groupingBy(ProjectComparisonContributionBase::getProject));

		Map<String, List<ProjectComparisonContributionBase>> unprocessedRemoteInputsByProject =
				remoteUnprocessedInputs.stream()
						.collect(
								Collectors.groupingBy(ProjectComparisonContributionBase::getProject));

		// fill the project names diff entries on the fly
		List<InstanceComparisonDiffEntry> localOnlyProjectNames = new ArrayList<>();
		List<InstanceComparisonDiffEntry> remoteOnlyProjectNames = new ArrayList<>();

		// Iterates over projects that have unprocessed inputs on either side; projects missing
		// from both maps are not looked at.
		for (String project : CollectionUtils.unionSet(unprocessedLocalInputsByProject.keySet(),
				unprocessedRemoteInputsByProject.keySet())) {

			// This relies on project results already added by processProjectInputs for keys both
			// instances share, so it must run after them. If a project has no result yet, it is
			// reported as present on only one instance.
			if (!projectResultsByProject.containsCollection(project)) {
				// project does not exist on one of the instances
				if (unprocessedLocalInputsByProject.containsKey(project)) {
					// A project with inputs on both sides but no stored result counts as
					// local-only, because the local map is checked first.
					localOnlyProjectNames.add(
							new InstanceComparisonDiffEntry("Project Name", project, "<not found>"));
				} else {
					remoteOnlyProjectNames.add(
							new InstanceComparisonDiffEntry("Project Name", "<not found>", project));
				}
			} else {
				// project exists on both instances, but not all of its contributors are present on both instances
				// -> compute which contributors are not the same

				List<InstanceComparisonDiffEntry> localOnlyContributors = extractGeneratorNames(
						unprocessedLocalInputsByProject.getOrDefault(project, Collections.emptyList()), true);
				// getOrDefault covers projects that have unprocessed inputs on only one side; the
				// other side then gives an empty list.
				List<InstanceComparisonDiffEntry> remoteOnlyContributors = extractGeneratorNames(
						unprocessedRemoteInputsByProject.getOrDefault(project, Collections.emptyList()), false);

				addProjectResult(new ProjectComparisonResult(
						"Unprocessed snapshot data",
						project,
						localOnlyContributors,
						remoteOnlyContributors,
						Collections.emptyList()
				));
			}
		}

		addGlobalResult(new GlobalComparisonResult(
				"Projects only in one instance",
				localOnlyProjectNames,
				remoteOnlyProjectNames,
				Collections.emptyList()
		));
	}

	/**
	 * Contributors are deduplicated and sorted, so several inputs from the same contributor give
	 * one row. Example: inputs from B, A, B give rows A, B.
	 */
	private static List<InstanceComparisonDiffEntry> extractGeneratorNames(
			Collection<? extends InstanceComparisonContributionBase> unprocessedInputs, boolean isLocal) {
		List<InstanceComparisonDiffEntry> contributions = new ArrayList<>();
		unprocessedInputs.stream()
				.map(InstanceComparisonContributionBase::getContributor)
				.distinct()
				.sorted()
				.forEach(contributor -> {
					if (isLocal) {
						contributions.add(new InstanceComparisonDiffEntry("Contributor Name", contributor,
								"<not found>"));
					} else {
						contributions.add(new InstanceComparisonDiffEntry("Contributor Name",
								"<not found>", contributor));
					}
				});
		return contributions;
	}
}
