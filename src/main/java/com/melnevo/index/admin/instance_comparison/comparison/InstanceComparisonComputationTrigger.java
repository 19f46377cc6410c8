/*
 * Compares a local instance-comparison snapshot with one fetched from a remote instance and
 * records the outcome in the shared computation object `status` from the base class. The flow runs
 * in a fixed order. First the local snapshot is polled from the global index and the remote
 * snapshot is polled over HTTP, each once per second until it succeeds or fails; both waits share
 * a one-day limit counted from the computation's creation time. Then a project-name overview is
 * added, followed by the global and per-project contribution comparisons. Contributions are
 * matched by their contribution key. Keys found on only one side are reported as unprocessed
 * inputs, and only then is the computation marked completed.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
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
 * Trigger whose only inputs are the options held by `status`; all results are written back into
 * that same object rather than returned.
 */
public class InstanceComparisonComputationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

	/** Constructor. */
	public InstanceComparisonComputationTrigger() {
		// Binds the trigger to InstanceComparisonComputationIndex, the index type parameter of the
		// base class.
		super(InstanceComparisonComputationIndex.class);
	}

	@Override
	protected void performAction() throws SolmeRioException {
		// Any throwable, including the IllegalArgumentException from checkPreconditions, first
		// records its message and the FAILURE status on the computation and is then rethrown so
		// the caller still sees the failure.
		try {
			performActionUnsafe();
		} catch (Throwable e) {
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws SolmeRioException {
		InstanceComparisonComputationOptions options = status.getOptions();
		InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());
		InstanceComparisonSnapshotCreation remoteSnapshot = null;
		try {
			remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(), options.getRemoteInstanceCredentials());
		} catch (ServiceCallException e) {
			// The ID in this message comes from the options, so it is the empty string when the
			// remote ID was chosen automatically inside fetchRemoteSnapshot.
			throw new SolmeRioException("Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId(), e);
		}

		status.setRemoteInstanceName(remoteSnapshot.getInstanceName());
		status.setRemoteInstanceMelnevoVersion(remoteSnapshot.getMelnevoVersion());

		// Runs before the other comparisons, so this overview is the first entry appended to the
		// global results list.
		addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(),
				remoteSnapshot.getProjectComparisonInputs());

		// Global inputs go before project inputs; both append results to `status` in the order
		// they are computed.
		processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());
		processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

		// Reached only if no step above threw, so SUCCESS and FAILURE are never both set by one
		// run.
		status.setCompleted();

	}

	private void addProcessedProjectsOverview(List<ProjectComparisonContributionBase> localComparisonInputs,
											  List<ProjectComparisonContributionBase> remoteComparisonInputs) {

		// Project names are de-duplicated, sorted and joined one per line so the line-based diff
		// compares whole names; for example, projects b, a, a give "a\nb".
		String localProjectNames = localComparisonInputs.stream()
				.map(ProjectComparisonContributionBase::getProject)
				.distinct()
				.sorted()
				.collect(Collectors.joining("\n"));

		String remoteProjectNames = remoteComparisonInputs.stream()
				.map(ProjectComparisonContributionBase::getProject)
				.distinct()
				.sorted()
				.collect(Collectors.joining("\n"));

		// Both full name lists are kept alongside their line diff, and the entry carries no
		// examples.
		InstanceComparisonDiffEntry projectNameDiff = new InstanceComparisonDiffEntry(
				"Project Names",
				localProjectNames,
				remoteProjectNames,
				new LineBasedDiffer(false).performDiff(localProjectNames, remoteProjectNames),
				InstanceComparisonDiffEntryExamples.EMPTY
		);

		// The local-only and remote-only lists stay empty; the single name diff is carried in the
		// third list.
		status.addGlobalResult(new GlobalComparisonResult(
				"All Processed Projects",
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.singletonList(projectNameDiff)
		));
	}

	/**
	 * Reads the local snapshot with the given ID from this instance. If the snapshot is not present yet, this method
	 * waits until it is.
	 *
	 * @throws SolmeRioException if the snapshot failed to be created or the waiting times out.
	 */
	private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId) throws SolmeRioException {
		InstanceComparisonSnapshotCreationIndex statusIndex =
				indexLayer.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		while (true) {
			// A missing entry is treated like a failure, so an unknown local ID fails at once
			// instead of waiting.
			InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);
			if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
			} else if (localSnapshot.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				return localSnapshot;
			}

			// The limit is measured from the computation's creation, not from the start of this
			// loop, so time spent here reduces the time left for the remote wait.
			if (isTimeout(status)) {
				throwTimeoutException();
			}

			// Wait for snapshot creation job
			ThreadUtils.sleep(1000);
		}
	}

	private void throwTimeoutException() throws SolmeRioException {
		throw new SolmeRioException(
				"The comparison with ID " + status.getId() + " took to long to process.");
	}

	private static boolean isTimeout(InstanceComparisonComputation computation) {
		// Milliseconds are truncated to whole seconds in UTC; for example, createdOn 90,500 ms
		// becomes 90 s, and the timeout is reached once the current time passes that moment plus
		// one day.
		LocalDateTime createdOn = LocalDateTime.ofEpochSecond(computation.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
		return LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1));
	}

	/**
	 * Waits for and then fetches the remote snapshot with the given ID from the remote instance using the given
	 * credentials.
	 *
	 * @param remoteSnapshotId           if empty, the only snapshot present on the remote instance is used. Then
	 *                                   waits until the snapshot is present on the remote instance and only then
	 *                                   fetches it.
	 * @param remoteInstanceCredentials  Credentials for the instance to fetch snapshot from
	 * @throws ServiceCallException if a request that was supposed to fetch something from the remote instance failed
	 */
	private InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
																   InstanceCredentials remoteInstanceCredentials)
			throws ServiceCallException, SolmeRioException {
		// Checked before anything else so a remote without the snapshot service fails with a clear
		// message instead of later request errors.
		if (isLegacyInstance(remoteInstanceCredentials)) {
			throw new SolmeRioException("Remote instance does not support instance comparison!");
		}

		if (StringUtils.isEmpty(remoteSnapshotId)) {
			// Replaces only the local parameter, so the polling and fetch below use the determined
			// ID.
			remoteSnapshotId = determineSnapshotId(remoteInstanceCredentials.toServerDetails());
		}

		while (true) {
			EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(remoteInstanceCredentials,
					remoteSnapshotId);

			// Any status other than FAILURE or SUCCESS, such as IN_PROGRESS, keeps the loop
			// waiting.
			if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException(
						"Remote instance failed to provide snapshot (debug failure reason in remote worker log): "
								+ remoteSnapshotId);
			} else if (remoteSnapshotStatus == EInstanceComparisonStatus.SUCCESS) {
				// The full snapshot is downloaded only once the remote reports SUCCESS.
				return doFetchRemoteSnapshot(remoteSnapshotId, remoteInstanceCredentials);
			}

			if (isTimeout(status)) {
				throwTimeoutException();
			}

			// Wait for remote snapshot creation job
			ThreadUtils.sleep(1000);
		}
	}

	@SuppressWarnings("unchecked")
	private static InstanceComparisonSnapshotCreation doFetchRemoteSnapshot(String remoteSnapshotId,
																			InstanceCredentials remoteInstanceCredentials)
			throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		// Invalid arguments raise IllegalArgumentException here, before any request is sent.
		checkPreconditions(remoteUrl, remoteSnapshotId);
		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		// GETs the global URI "instance-comparison/snapshots/<id>" and deserializes the JSON body
		// into a snapshot.
		return HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromJson(InstanceComparisonSnapshotCreation.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId,
								serverDetails)));
	}

	/** Returns whether the remote instance does not provide the instance comparison snapshot service. */
	public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) {
		try {
			ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
			// A null response from the snapshot ID listing is taken to mean that the service is
			// absent.
			return HttpRequest.with(serverDetails, HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails))) == null;
		} catch (Exception e) {
			// Any request error counts as not legacy, so the later calls surface the real error
			// instead.
			return false;
		}
	}

	private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
									 List<GlobalComparisonContributionBase> remoteComparisonInputs) {

		Map<String, GlobalComparisonContributionBase> localComparisonInputMap =
				buildComparisonInputMap(localComparisonInputs);

		Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap =
				buildComparisonInputMap(remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// Keys present on both sides are compared one by one, with the local contribution
		// computing against its remote counterpart; sorting the keys makes the result order
		// repeatable.
		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);

		CollectionUtils.sort(inputKeysFromBothInstances)
				.forEach(key -> status.addGlobalResult(
						localComparisonInputMap.get(key).computeComparisonResult(remoteComparisonInputMap
								.get(key))));

		// unprocessed inputs: data from only one instance

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		// The two difference sets hold the contributions that exist on only one side; each is
		// passed on as unprocessed input.
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);

		// The sorted keys are mapped back to their contributions so unprocessed inputs keep key
		// order.
		status.addUnprocessedGlobalInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get)
		);
	}

	private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
									  List<ProjectComparisonContributionBase> remoteComparisonInputs) {

		Map<String, ProjectComparisonContributionBase> localComparisonInputMap =
				buildComparisonInputMap(localComparisonInputs);

		Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap =
				buildComparisonInputMap(remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// Same matching scheme as for global inputs, but results are grouped by project through
		// addProjectResult.
		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);

		// process input data from both instances

		CollectionUtils.sort(inputKeysFromBothInstances)
				.forEach(key -> status.addProjectResult(localComparisonInputMap.get(key).computeComparisonResult(
						remoteComparisonInputMap.get(key))));

		// unprocessed inputs: data from only one instance

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);

		// Must run after the loop above, because addUnprocessedProjectInputs decides whether a
		// project exists on both sides by looking in the project results that this loop filled;
		// empty results are never stored, so a shared project with only empty results counts as
		// one-sided.
		status.addUnprocessedProjectInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get)
		);
	}

	private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
			List<CONTRIBUTION_TYPE> comparisonInputs) {
		// Collectors.toMap throws IllegalStateException if two contributions produce the same key,
		// which fails the whole computation.
		return comparisonInputs
				.stream()
				.collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey, Function.identity()));
	}

	/**
	 * Fetches the status of the remote snapshot with the given ID from the remote instance using the given credentials.
	 *
	 * @throws ServiceCallException if a request that was supposed to fetch something from the remote instance failed
	 */
	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(
			InstanceCredentials remoteInstanceCredentials, String remoteSnapshotId) throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		checkPreconditions(remoteUrl, remoteSnapshotId);
		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		// Polls "instance-comparison/snapshots/<id>/status" and reads the reply as a JSON status
		// value.
		return HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromJson(EInstanceComparisonStatus.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId + "/status",
								serverDetails)));
	}

	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		// The prefix test on "http" also accepts https URLs.
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given");
		Preconditions.checkArgument(remoteUrl.startsWith("http"),
				"Remote Melnevo URL \"%s\" doesn't have a valid protocol", remoteUrl);
	}

	/**
	 * Determines the snapshot IDs and returns one. If no or multiple IDs are returned, an exception is thrown.
	 *
	 * @throws ServiceCallException if the endpoint cannot be reached
	 */
	@SuppressWarnings("unchecked")
	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
			throws ServiceCallException, SolmeRioException {
		// Lists all snapshot IDs on the remote; exactly one must exist for it to be chosen.
		List<String> snapshotIds =
				HttpRequest.with(remoteInstanceServerDetails,
						HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
								ServiceClientUris.getGlobal("instance-comparison/snapshots/ids",
										remoteInstanceServerDetails)));

		// Zero IDs and two or more IDs are both rejected, so a list of exactly one ID is the only
		// way to return.
		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance.");
		} else if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance.");
		}
		return Iterables.getOnlyElement(snapshotIds);
	}

	@Override
	public int getRescheduleDelaySeconds() {
		// Reports a reschedule delay of one second to the base class.
		return 1;
	}
}
