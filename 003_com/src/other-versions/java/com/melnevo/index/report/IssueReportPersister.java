package com.melnevo.index.report;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Handles the persisting of issues from reports. Reports may define multiple issues per file. The report processor
 * parses the reports and stores the parsed issues on the path index as {@link ExternalAnalysisImportInfos}. This class
 * retrieves those parsed issues and stores them as individual objects in the issue index so that they can be queried
 * individually.
 */
public class IssueReportPersister<T extends MelnevoIssue> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final String codePathKey;

	private final EExternalAnalysisResultType resultType;

	private final Class<? extends ExternalAnalysisImportInfo<List<T>>> importInfoClass;
	private final SerializationBasedValueIndex<T> issueIndex;
	private final KeyedObjectIndexBase<T> issueHistoryIndex;

	private final CommitDescriptor schedulingCommit;

	public IssueReportPersister(String codePathKey, EExternalAnalysisResultType resultType,
								Class<? extends ExternalAnalysisImportInfo<List<T>>> importInfoClass,
								SerializationBasedValueIndex<T> issueIndex,
								KeyedObjectIndexBase<T> issueHistoryIndex, CommitDescriptor schedulingCommit) {
		this.codePathKey = codePathKey;
		this.resultType = resultType;
		this.importInfoClass = importInfoClass;
		this.issueIndex = issueIndex;
		this.issueHistoryIndex = issueHistoryIndex;
		this.schedulingCommit = schedulingCommit;
	}

	/**
	 * Retrieves the parsed issue import infos from the path index for the code path and stores them as individual
	 * objects in the issue index. It also adjusts non-existing issues.
	 */
	public void handleChangedIssues(
			ReportResultByCodePathIndex reportResultByCodePathIndex, Set<EExternalAnalysisResultType> types)
			throws StorageException {
		// Returns without touching the result types or any index when no parsed infos exist for
		// this code path, so issues are never marked closed because of a missing or empty report.
		ExternalAnalysisImportInfos infos = (ExternalAnalysisImportInfos) reportResultByCodePathIndex.getValue(codePathKey);

		if (infos == null || infos.isEmpty()) {
			return;
		}

		// The result type is registered only once at least one import info exists for the path.
		types.add(resultType);
		List<T> requirements = new ArrayList<>();
		for (ExternalAnalysisImportInfo<List<T>> info : infos.filterByType(importInfoClass)) {
			requirements.addAll(info.getData());
		}

		// The imported issues are adjusted in place: closed issues come from the index, and the
		// updated timestamps of changed issues may be overwritten before storing.
		Map<String, T> changedIssues =
				extractChangedIssuesAndAdjust(requirements, issueIndex);
		issueIndex.setValues(new PairList<>(changedIssues));
		// Each changed issue is also recorded in the history index, keyed by its updated
		// timestamp, which setUpdated has already filled in.
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));

		// The cast to IssueIndex holds only for the ISSUES result type; other types get no last
		// change timestamp.
		if (resultType == EExternalAnalysisResultType.ISSUES) {
			storeLastChangedTimestamp(changedIssues, (IssueIndex) issueIndex);
		}

	}

	private void storeLastChangedTimestamp(Map<String, T> changedIssues,
										   IssueIndex issueIndex) throws StorageException {
		if (changedIssues.isEmpty()) {
			return;
		}
		issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
	}

	/**
	 * Prunes all unchanged issues from the imported list, so only the changed ones remain. Adds all issues that no longer
	 * exist to the imported issues. Sets the updated flag for the issues that are still alive.
	 */
	private Map<String, T> extractChangedIssuesAndAdjust(List<T> issues,
														 SerializationBasedValueIndex<T> index) throws StorageException {
		// Order matters: closed issues are added after the unchanged ones have been pruned, and
		// setUpdated runs last so that it also sees them.
		checkForDuplicates(issues);
		Map<String, T> changedIssues = addNewOrChangedIssues(issues, index);
		addClosedIssues(changedIssues, issues, index);
		setUpdated(changedIssues);
		return changedIssues;
	}

	/**
	 * Returns the last changed timestamp of a collection of issues. Returns 0 if the collection is empty.
	 */
	private long getLastChangeTimeStamp(Collection<T> issues) {
		// For an empty map, such as when nothing changed, this returns 0, which is then not
		// stored as the last change timestamp.
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();

		if (max.isPresent()) {
			return max.getAsLong();
		} else {
			return 0;
		}
	}

	/**
	 * Logs a warning for issue ids that occur more than once in the issues list.
	 */
	private void checkForDuplicates(List<T> issues) {
		// Duplicates are only logged. In addNewOrChangedIssues the last issue with a given id
		// wins.
		List<String> keys =
				CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (!duplicates.isEmpty()) {
			LOGGER.warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	private void addClosedIssues(Map<String, T> issueMap,
								 List<T> allIssues,
								 SerializationBasedValueIndex<T> index) throws StorageException {
		// Any key in the index that is absent from the import counts as deleted or closed. Issues
		// that are already closed are skipped, so a repeated import does not re-store them.
		Set<String> deletedOrClosed = new HashSet<>(index.getAllKeys());
		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, MelnevoIssue::getId));
		for (String key : deletedOrClosed) {
			T issue = index.getValue(key);
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(schedulingCommit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * If updated is not set, we set it to the date of the current commit.
	 */
	private void setUpdated(Map<String, T> changedIssues) {
		for (T issue : changedIssues.values()) {
			// -1 marks an issue without an update timestamp. Such issues get the scheduling
			// commit's timestamp.
			if (issue.getUpdated() == -1) {
				issue.setUpdated(schedulingCommit.getTimestamp());
			}
		}
	}

	/**
	 * Creates a pair list for the history index, where the updated timestamp of the issue is the key and the issue the
	 * value.
	 */
	private PairList<Long, T> getIssueHistoryPairList(Collection<T> issues) {
		PairList<Long, T> pairList = new PairList<>();
		for (T issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/**
	 * Finds issues in the existing index that have changed based on the new imported set of issues. We check this by
	 * finding issues with the same id. We also make sure that issues without update timestamp are not stored as changed.
	 */
	private Map<String, T> addNewOrChangedIssues(List<T> issues,
												 SerializationBasedValueIndex<T> index) throws StorageException {
		Map<String, T> issuesMap = new HashMap<>();
		for (T issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}
		// Only ids already in the index can be unchanged. Ids new to the index always stay in the
		// map as changed.
		Set<String> changedKeys = index.getContainedKeys(new ArrayList<>(issuesMap.keySet()));
		for (String key : changedKeys) {
			T oldIssue = index.getValue(key);
			T newIssue = issuesMap.get(key);
			// The old issue's timestamp is overwritten with -1 so that equals ignores the
			// timestamp. This only changes the loaded copy, which is not stored unless it differs.
			if (newIssue.getUpdated() == -1) {
				// No update timestamp in the imported issue, so the timestamp is ignored in the comparison
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			if (newIssue.equals(oldIssue)) {
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

}
