package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/** Utilities for constructing/handling requests for test-gap. */
public class TgaRequestUtils {

	/**
	 * Opens all non-historized indexes of the given class for the given project IDs.
	 *
	 * @param publicProjectIds The IDs of the projects to be queried.
	 * @param type             The type of the indexes to be opened.
	 * @param indexLayer       The index layer to use to open the indexes.
	 * @return A list of pairs of (project ID, index).
	 */
	public static <T extends IProjectIndex> PairList<PublicProjectId, T> getCrossAnnotationIndexes(
			Collection<PublicProjectId> publicProjectIds, Class<T> type, IndexLayer indexLayer) throws StorageException {
		// Keeps the input order, one entry per project ID; duplicate IDs give duplicate entries.
		PairList<PublicProjectId, T> list = new PairList<>();
		for (PublicProjectId projectId : publicProjectIds) {
			list.add(projectId, indexLayer.openNonHistorizedProjectIndex(type, projectId));
		}
		return list;
	}

	/**
	 * Creates the commit issue mapping index cache for the given service info and preloads it for the provided issue
	 * IDs.
	 */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(IMelnevoServiceInfo serviceInfo,
																						   List<MelnevoIssueId> issueIds) throws StorageException {
		// Passing null as the history access option opens the index without a specific history
		// point.
		RepositoryCommitIssueMappingIndex mappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		// Preloading all issue IDs at once lets later getValue calls for these issues avoid
		// separate index lookups.
		return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
	}

	/**
	 * Calculates the test gap ratio for the given issue, or returns an empty optional if the issue has no commits.
	 */
	public static Optional<Double> calculateTestGapRatioForIssue(MelnevoIssueId issueId,
																 IndexLayer indexLayer,
																 InternalProjectId projectId) throws StorageException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex =
				indexLayer.openNonHistorizedProjectIndex(RepositoryCommitIssueMappingIndex.class, projectId);
		RepositoryCommitIssueMappingIndexCache cacheIndex =
				new RepositoryCommitIssueMappingIndexCache(commitIssueMappingIndex, Collections.singletonList(issueId));
		// An issue with no commit mapping is treated as unknown, so no ratio is computed instead
		// of reporting a ratio over no data.
		if (cacheIndex.getValue(issueId) == null) {
			// Apparently, this issue is not known (non-existing)
			return Optional.empty();
		}

		// Fixed parameters: no partitions or extra sources, so the ratio uses the project's
		// default coverage selection.
		CoverageSourceQueryParameters parameters =
				new CoverageSourceQueryParameters(Collections.emptyList(), Collections.emptyList(), true, false, false);
		// Child issues are included, so the ratio covers the parent issue together with all its
		// child issues.
		IssueTgaParameters tgaRequestQueryOptions = new IssueTgaParameters(true, null, true);

		TgaIssueRequest singleIssueRequest =
				TgaIssueRequest.createRequest(issueId, parameters, tgaRequestQueryOptions, projectId, indexLayer, cacheIndex);
		AssessedTgaData issueTgaData = singleIssueRequest.fetchAndAssessData();
		CounterSet<ETestGapState> counterSet = TgaAggregationUtils.countStates(issueTgaData);
		// The first argument selects which ratio variant TgaAggregationUtils computes; false is
		// passed here for the test gap percentage.
		double actualTestGapPercentage = TgaAggregationUtils.calculateRatio(false, counterSet);
		return Optional.of(actualTestGapPercentage);
	}
}
