/*
 * Recomputes blacklisted-finding counts in the metrics index for files whose findings had
 * blacklist entries added, changed or removed. execute turns the blacklist key delta into finding
 * IDs, resolves them through the by-ID index to their paths, loads all tracked findings of those
 * paths and passes them with the blacklist to the shared metric utility. Only the metrics index is
 * written.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Computes delta from findings blacklist. The paths impacted by the changes of the blacklist get detected and the
 * correct count of blacklisted findings are stored in the metrics index.
 */
public class BlacklistAwareMetricSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex blacklistIndex;

	/**
	 * Keys changed in the blacklist index; execute treats each key as a finding ID.
	 */
	@DeltaSource(FindingBlacklistIndex.class)
	private KeyDelta blackListDelta;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsIndex trackedFindingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	@Override
	public void execute() throws StorageException {
		// Deleted keys are included so that removing a finding from the blacklist also refreshes
		// its path's count.
		Set<String> findingIds = CollectionUtils.unionSet(blackListDelta.getAddedOrChangedKeysAsStrings(),
				blackListDelta.getDeletedKeysAsStrings());

		// IDs without a tracked finding yield null and are dropped; the set keeps each path once
		// when several changed findings share a file.
		List<UniformPath> affectedPaths = UniformPathCompatibilityUtil.convertCollection(
				new HashSet<>(CollectionUtils.filterAndMap(
						trackedFindingsByIdIndex.getValues(new ArrayList<>(findingIds)),
						Objects::nonNull,
						finding -> finding.getLocation().getUniformPath())
				)
		);

		// All findings of each affected path are loaded, not just the changed ones, so the path's
		// counts are rebuilt completely.
		SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings = FindingsCountMetricUtils
				.createPathToFindingsMap(trackedFindingsIndex, affectedPaths);

		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, CollectionUtils.emptySet(),
				uniformPathToTrackedFindings);
	}

}
