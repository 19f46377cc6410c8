/*
 * Reads a project's worker log entries at error level up to the end timestamp and sums their error
 * counts per trigger name. When detailed output is requested, it also groups each individual entry
 * by trigger for later lookup. Both results go into one errors contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;

public class WorkerLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	public WorkerLogErrorsComparisonContributor(IndexLayer indexLayer, InternalProjectId projectId,PublicProjectId publicProjectId, long timestamp,boolean detailed) {
		super(indexLayer, timestamp, detailed, projectId,publicProjectId);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// Only error-level entries from time zero up to endTimestamp are read; the same list feeds
		// both the frequency count and the detail grouping.
		List<ShortWorkerLog> workerLogErrors = getProjectStorageSystem()
				.openProjectIndex(ProjectWorkerLogIndex.class, null).getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);

		Multiset<String> errorFrequencies = computeLogErrorFrequencies(workerLogErrors, ShortWorkerLog::getTriggerName,
				ShortLogEntryBase::getErrorCount);

		// Without the detailed flag the detail part stays null and only the summed counts are
		// passed on.
		WorkerLogErrorsComparisonDetailContribution detailContribution = null;
		if (detailed) {
			detailContribution = new WorkerLogErrorsComparisonDetailContribution();
			workerLogErrors.forEach(detailContribution::add);
		}

		return new LogErrorsComparisonContribution("Worker Log Errors", publicProjectId.toString(), errorFrequencies, detailContribution);
	}

	/**
	 * Generic over the entry type, so any log entry type with a trigger name and an error count
	 * can be counted the same way.
	 */
	private static <T> Multiset<String> computeLogErrorFrequencies(List<T> workerLogErrors,
			Function<T, String> triggerNameExtractor, Function<T, Integer> errorCountExtractor) {
		HashMultiset<String> logErrorFrequencies = HashMultiset.create();
		for (T workerLogError : workerLogErrors) {
			// The count is added as a number of occurrences, so entries for trigger "A" with
			// counts 2 and 3 give "A" a count of 5; a count of 0 adds nothing.
			logErrorFrequencies.add(triggerNameExtractor.apply(workerLogError),
					errorCountExtractor.apply(workerLogError));
		}
		return logErrorFrequencies;
	}
}
