package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContribution;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger performing the actual comparison between two
 * {@link InstanceComparisonSnapshotCreation} instances.
 */
public class InstanceComparisonComputationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

	/**
	 * Aliases for the XML deserializer, mapping the old class names used by
	 * remote Melnevo instances to the current classes.
	 */
	private static final ImmutableMap<String, Class<?>> ALIASES = ImmutableMap.<String, Class<?>> builder()
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributionBase",
					GlobalComparisonContributionBase.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributionBase",
					ProjectComparisonContributionBase.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FilePathsComparisonContribution",
					FilePathsComparisonContribution.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FindingsComparisonContribution",
					FindingsComparisonContribution.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.MetricsComparisonContribution",
					MetricsComparisonContribution.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.RepositoryActivityComparisonContribution",
					RepositoryActivityComparisonContribution.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreation",
					InstanceComparisonSnapshotCreation.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationOptions",
					InstanceComparisonSnapshotCreationOptions.class)
			.put("com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.UserGroupComparisonContribution",
					UserGroupComparisonContribution.class).build();

	/** Constructor. */
	public InstanceComparisonComputationTrigger() {
		super(InstanceComparisonComputationIndex.class);
	}

	@Override
	protected void performAction() throws SolmeRioException {
		try {
			performActionUnsafe();
		} catch (Throwable e) {
			// The status is marked failed before rethrowing so the stored computation never stays
			// in a running state when any error, including unchecked ones, escapes the comparison.
			status.setFailed(e);
			throw e;
		}
	}

	/** Perform the action without error handling. */
	private void performActionUnsafe() throws SolmeRioException {
		// The options are read from the status entry that this trigger processes and drive which
		// local and remote snapshots are compared.
		InstanceComparisonComputationOptions options = status.getOptions();

		// Read local snapshot
		InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());

		// Fetch remote snapshot
		InstanceComparisonSnapshotCreation remoteSnapshot;
		try {
			// The remote snapshot is restricted by the local snapshot's own options, so both sides
			// use the same project patterns and end timestamp.
			InstanceComparisonSnapshotCreationOptions snapshotOptions = localSnapshot.getOptions();
			remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(), options.getRemoteInstanceCredentials(),
					snapshotOptions.getProjectInclusionPattern(), snapshotOptions.getProjectExclusionPattern(),
					snapshotOptions.getEndTimestamp());
		} catch (ServiceCallException e) {
			throw new SolmeRioException(
					"Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId(),
					e);
		}

		// Store remote instance name
		status.setRemoteInstanceName(remoteSnapshot.getInstanceName());

		// Perform diff
		addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());
		processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());
		processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

		// Completion is set only after the global and project results have all been added.
		status.setCompleted();
	}

	/** Adds a global result comparing the names of all processed projects. */
	private void addProcessedProjectsOverview(
			List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		// Project names are deduplicated and sorted before joining, because each project appears
		// once per contributor; sorting makes the line diff reflect only real additions and
		// removals.
		String localProjectNames = localComparisonInputs.stream().map(ProjectComparisonContributionBase::getProject)
				.distinct().sorted().collect(Collectors.joining("\n"));
		String remoteProjectNames = remoteComparisonInputs.stream().map(ProjectComparisonContributionBase::getProject)
				.distinct().sorted().collect(Collectors.joining("\n"));
		InstanceComparisonDiffEntry projectNameDiff = new InstanceComparisonDiffEntry("Project Names", //$NON-NLS-1$
				localProjectNames, remoteProjectNames,
				new LineBasedDiffer(false).performDiff(localProjectNames, remoteProjectNames));
		status.addGlobalResult(new GlobalComparisonResult("All Processed Projects", //$NON-NLS-1$
				Collections.emptyList(), Collections.emptyList(), Collections.singletonList(projectNameDiff)));
	}

	/**
	 * Reads the given local snapshot from the
	 * {@link InstanceComparisonSnapshotCreationIndex}, waiting for it to reach
	 * {@link EInstanceComparisonStatus#SUCCESS}. If the snapshot failed to be
	 * created, this method fails directly.
	 *
	 * @param localSnapshotId
	 * 		The local snapshot ID.
	 */
	private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId) throws SolmeRioException {
		InstanceComparisonSnapshotCreationIndex statusIndex = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		while (true) {
			InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);
			// A missing snapshot is treated like a failed one, so an unknown ID fails at once
			// instead of polling until the one-day timeout.
			if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
			} else if (localSnapshot.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				return localSnapshot;
			} else if (isTimeout(status)) {
				throwTimeoutException();
			}

			// If the snapshot is neither failed nor completed, sleep a little and retry later
			ThreadUtils.sleep(1000);
		}
	}

	/**
	 * Throws an exception indicating that the computation with the given ID could not be processed in time.
	 */
	private void throwTimeoutException() throws SolmeRioException {
		throw new SolmeRioException(
				"The comparison with ID " + status.getId() + " took to long to process.");
	}

	/**
	 * Checks whether this Computation was created more than one day ago.
	 */
	private static boolean isTimeout(InstanceComparisonComputation computation) {
		// Creation time is kept in milliseconds; dividing by 1000 drops the sub-second part, so
		// the one-day limit is measured at second precision, e.g. 1700000000999 ms becomes
		// 1700000000 s.
		LocalDateTime createdOn = LocalDateTime.ofEpochSecond(computation.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
		// The timeout counts from when the computation was created, not from when polling started,
		// so time spent waiting for the local snapshot also reduces the time left for the remote
		// one.
		return LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1));
	}

	/**
	 * Fetches the snapshot with the given ID from the remote instance, waiting
	 * for it to reach {@link EInstanceComparisonStatus#SUCCESS}. If no ID is
	 * given, the remote snapshot is determined by querying for all snapshots
	 * and expecting exactly one to exist.
	 */
	private InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
																   InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
																   String projectExclusionPattern, long endTimestamp) throws ServiceCallException, SolmeRioException {
		// Older remote instances lack the snapshot IDs endpoint, so their data is fetched
		// contribution by contribution and assembled locally into a snapshot instead of being
		// requested by ID.
		if (isLegacyInstance(remoteInstanceCredentials)) {
			return fetchLegacyRemoteSnapshot(remoteInstanceCredentials, projectInclusionPattern, projectExclusionPattern,
					endTimestamp);
		}

		// If the target instance is a new instance, we need to do the following steps:
		if (StringUtils.isEmpty(remoteSnapshotId)) {
			remoteSnapshotId = determineSnapshotId(remoteInstanceCredentials.toServerDetails());
		}

		while (true) {
			EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(remoteInstanceCredentials,
					remoteSnapshotId);
			if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Remote instance failed to provide snapshot (debug failure reason in remote worker log): "
						+ remoteSnapshotId);
			} else if (remoteSnapshotStatus == EInstanceComparisonStatus.SUCCESS) {
				// The full snapshot is only downloaded once the remote status reports success, so
				// a partially built snapshot is never compared.
				return doFetchRemoteSnapshot(remoteSnapshotId, remoteInstanceCredentials);
			} else if (isTimeout(status)) {
				throwTimeoutException();
			}

			// If the snapshot is neither failed nor completed, sleep a little and retry later
			ThreadUtils.sleep(1000);
		}
	}

	/**
	 * Queries the remote instance for the snapshot with the given ID.
	 */
	private static InstanceComparisonSnapshotCreation doFetchRemoteSnapshot(String remoteSnapshotId,
																			InstanceCredentials remoteInstanceCredentials) throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		checkPreconditions(remoteUrl, remoteSnapshotId);

		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		return HttpRequest.with(serverDetails, HttpRequest.get(
				IDeserializationFormat.fromXml(InstanceComparisonSnapshotCreation.class, ALIASES),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId, serverDetails))); //$NON-NLS-1$
	}

	/**
	 * Checks whether the remote Melnevo instance does not provide the snapshot
	 * IDs endpoint and therefore the legacy comparison has to be used.
	 *
	 * @param remoteInstanceCredentials remote instance to check
	 * @return true if the snapshot IDs endpoint of the remote instance returned nothing.
	 */
	public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) {
		try {
			ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
			List<String> remoteSnapshotIds = HttpRequest.with(serverDetails, HttpRequest.get(
					IDeserializationFormat.fromXml(List.class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails))); //$NON-NLS-1$
			// we only want to use the legacy instance comparison if the endpoint does not exist.
			// If it exists but is empty, we know that the instance does not have new comparison
			// snapshots yet, but we still want to fetch a new one.
			return remoteSnapshotIds == null;
		} catch (Exception e) {
			// Any error while probing, such as an unreachable host, selects the non-legacy path,
			// so connection problems surface from the later status requests instead.
			return false;
		}
	}

	/**
	 * Fetch a snapshot of the remote instance using the old request method. This should
	 * only be used if the remote Melnevo instance does not support the new comparison.
	 *
	 * @param remoteInstanceCredentials credentials to determine how to fetch the remote snapshot
	 * @param projectInclusionPattern   ant-pattern to include projects
	 * @param projectExclusionPattern   ant-pattern to exclude projects
	 * @param endTimestamp              end timestamp
	 * @return the remote snapshot
	 */
	private static InstanceComparisonSnapshotCreation fetchLegacyRemoteSnapshot(
			InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
			String projectExclusionPattern,
			long endTimestamp) throws ServiceCallException, StorageException {
		// The legacy snapshot is created with the fixed ID "legacy" and marked completed at the
		// end, because nothing polls for it; it is built synchronously.
		InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation("legacy", null,
				remoteInstanceCredentials.getMelnevoUrl());
		for (GlobalComparisonContributorFactory globalComparisonContributor : InstanceComparisonSnapshotCreationTrigger.GLOBAL_COMPARISON_CONTRIBUTORS) {
			// The same contributor lists as for local snapshot creation are used, so local and
			// legacy remote snapshots yield contributions with matching keys and can be paired.
			GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(null,
					endTimestamp);
			snapshot.addGlobalComparisonContribution(
					comparisonContributor.createComparisonInputLegacy(remoteInstanceCredentials.toServerDetails()));
		}

		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		String[] projectsOrAliases = HttpRequest.with(serverDetails, HttpRequest.get(
				IDeserializationFormat.fromXml(String[].class),
				ServiceClientUris.Legacy.getGlobal("projects", serverDetails))); //$NON-NLS-1$
		// The remote project list is filtered with the local snapshot's inclusion and exclusion
		// patterns so both sides cover the same set of projects.
		List<String> filteredProjectsOrAliases = new InstanceComparisonSnapshotCreationOptions(null,
				Arrays.asList(projectsOrAliases),
				projectInclusionPattern, projectExclusionPattern, endTimestamp).getFilteredProjectsOrAliases();
		for (String projectOrAlias : filteredProjectsOrAliases) {
			for (ProjectComparisonContributorFactory projectComparisonContributor : InstanceComparisonSnapshotCreationTrigger.PROJECT_COMPARISON_CONTRIBUTORS) {
				ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor
						.create(null, projectOrAlias, projectOrAlias, endTimestamp);
				snapshot.addProjectComparisonContribution(
						comparisonContributor.createComparisonInputLegacy(remoteInstanceCredentials.toServerDetails()));
			}
		}
		snapshot.setCompleted();
		return snapshot;
	}

	/** Compares the given global inputs and adds them as results. */
	private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
									 List<GlobalComparisonContributionBase> remoteComparisonInputs) {
		Map<String, GlobalComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		// Keys are sorted before adding results so their order is stable regardless of the
		// hash-set iteration order.
		CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> status.addGlobalResult(localComparisonInputMap
				.get(key).computeComparisonResult(remoteComparisonInputMap.get(key))));

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);

		// Contributions present on only one side cannot be compared and are recorded separately,
		// sorted by key, instead of being dropped.
		status.addUnprocessedGlobalInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/** Compares the given project inputs and adds them as results. */
	private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
									  List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		Map<String, ProjectComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> status
				.addProjectResult(localComparisonInputMap.get(key).computeComparisonResult(remoteComparisonInputMap.get(key))));

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);

		status.addUnprocessedProjectInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/** Creates a map mapping each comparison input to the respective key. */
	private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
			List<CONTRIBUTION_TYPE> comparisonInputs) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two contributions
		// with the same contribution key in one snapshot make the whole comparison fail.
		return comparisonInputs.stream()
				.collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey, Function.identity()));
	}

	/** Fetches the status of the remote snapshot with the given ID. */
	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(InstanceCredentials remoteInstanceCredentials,
																	   String remoteSnapshotId) throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		checkPreconditions(remoteUrl, remoteSnapshotId);

		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		return HttpRequest.with(serverDetails, HttpRequest.get(
				IDeserializationFormat.fromXml(EInstanceComparisonStatus.class, ALIASES),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId + "/status", serverDetails))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Checks the given preconditions for the trigger.
	 */
	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given"); //$NON-NLS-1$
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given"); //$NON-NLS-1$
		// Only a prefix check: both "http" and "https" URLs pass, and anything else is rejected
		// before any request is sent.
		Preconditions.checkArgument(remoteUrl.startsWith("http"), //$NON-NLS-1$
				"Remote Melnevo URL \"%s\" doesn't have a valid protocol", remoteUrl); //$NON-NLS-1$
	}

	/**
	 * Determines the snapshot ID on the remote instance by querying it. Expects
	 * exactly one snapshot to exist.
	 */
	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
			throws ServiceCallException, SolmeRioException {
		List<String> snapshotIds = HttpRequest.with(remoteInstanceServerDetails, HttpRequest.get(
				IDeserializationFormat.fromXml(List.class),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", remoteInstanceServerDetails))); //$NON-NLS-1$
		// A current remote instance is expected to answer with a list here; the empty and
		// multi-element cases are rejected explicitly so the error message names the cause.
		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance."); //$NON-NLS-1$
		} else if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance."); //$NON-NLS-1$
		}
		return Iterables.getOnlyElement(snapshotIds);
	}

	public int getRescheduleDelaySeconds() {
		// The trigger asks to be rescheduled after one second.
		return 1;
	}

}
