package com.melnevo.index.report.result.processor;

import com.melnevo.index.issues.IssueIndexBase;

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
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssueLikeBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for issues which contain a connectorID and a list of issues, with the issue
 * being implemented as a MelnevoIssue.
 * 
 * Has some utility code to implement upsert behavior required for updating states.
 */
public abstract class ExternalAnalysisResultIssueLikeProcessorBase<I extends MelnevoIssue, T extends ExternalAnalysisResultIssueLikeBase<I>>
		extends ExternalAnalysisResultProcessorBase<List<I>, T> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final List<I> issues = new ArrayList<>();

	private String connectorId;

	@Override
	public boolean extract(String partition, UniformPath uniformPath, T analysisResult, CommitDescriptor commit,
			BasicTokenElementInfo element) {
		issues.addAll(analysisResult.getData());
		// Only the connector ID of the last extracted result is kept; all issues of a batch are
		// treated as belonging to it.
		connectorId = analysisResult.getConnectorId();
		// We always assume that we can consider that as a partial report
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		if (issues.isEmpty()) {
			// NOTE: partitions for CSV issues may be empty in case the list of issues
			// actually is empty. Because this is not harmful, we just ignore this.
			return;
		}

		OptionalLong lastChangeTimestamp = getIssueIndex().getLastChange(connectorId);
		// An upload no newer than the last stored change for the connector is ignored as a whole.
		if ((lastChangeTimestamp.isPresent() && lastChangeTimestamp.getAsLong() >= commit.getTimestamp())) {
			// nothing has changed
			return;
		}

		// Duplicates are only logged; with a repeated ID the later issue wins when the map is
		// built.
		checkForDuplicates(issues);

		// Must run before addClosedIssues, which adds closed issues into the same map.
		Map<MelnevoIssueId, I> changedIssues = addNewOrChangedIssues(issues);
		addClosedIssues(changedIssues, issues, commit);

		setUpdated(changedIssues, commit);

		getIssueIndex().setIssues(changedIssues.values());
		getIssueHistoryIndex().store(getIssueHistoryPairList(changedIssues.values()));

		// The stored last change becomes the newest update time among changed issues, but never
		// moves back behind the previously stored last change.
		long newLastChange = getLastChangeTimeStamp(changedIssues.values());
		if (lastChangeTimestamp.isPresent()) {
			newLastChange = Math.max(newLastChange, lastChangeTimestamp.getAsLong());
		}
		getIssueIndex().setLastChange(connectorId, newLastChange);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// nothing to do
	}

	@Override
	public void reset() {
		issues.clear();
		connectorId = null;
	}

	/**
	 * Returns the corresponding IssueIndexBase for the issue-type.
	 */
	protected abstract IssueIndexBase<I> getIssueIndex();

	/**
	 * Returns the corresponding KeyedObjectIndexBase for the issue-type.
	 */
	protected abstract KeyedObjectIndexBase<I> getIssueHistoryIndex();

	private long getLastChangeTimeStamp(Collection<I> issues) {
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();
		if (max.isPresent()) {
			return max.getAsLong();
		}
		// No changed issues give 0, which never blocks a later upload in persist.
		return 0;
	}

	private void checkForDuplicates(List<I> issues) {
		List<MelnevoIssueId> keys = CollectionUtils.map(issues, MelnevoIssue::getId);

		Set<MelnevoIssueId> duplicates = CollectionUtils.getDuplicates(keys);
		if (!duplicates.isEmpty()) {
			LOGGER.warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	private void addClosedIssues(Map<MelnevoIssueId, I> issueMap, List<I> allIssues, CommitDescriptor commit)
			throws StorageException {
		// The deleted or closed issues are the already stored issues of the connector
		// that we do not find in the new issue-list. Such issues have to be actively set
		// as closed.
		Set<MelnevoIssueId> deletedOrClosed = new HashSet<>(
				getIssueIndex().getAllKeysForConnector(connectorId));
		deletedOrClosed.removeAll(CollectionUtils.mapToSet(allIssues, MelnevoIssue::getId));

		for (MelnevoIssueId key : deletedOrClosed) {
			I issue = getIssueIndex().getIssue(key);
			// Issues already closed are left alone so their update time and history stay
			// unchanged.
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * If the update state of an issue is -1, we have to overwrite it with the current
	 * timestamp.
	 */
	private void setUpdated(Map<MelnevoIssueId, I> changedIssues, CommitDescriptor commit) {
		for (I issue : changedIssues.values()) {
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	private PairList<Long, I> getIssueHistoryPairList(Collection<I> issues) {
		PairList<Long, I> pairList = new PairList<>();
		for (I issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/**
	 * Generates a map which contains the issue.id -> issue pairs from the given list, if
	 * either no such issue has been uploaded before, or a new revision has been
	 * uploaded.
	 */
	private Map<MelnevoIssueId, I> addNewOrChangedIssues(List<I> issues) throws StorageException {
		Map<MelnevoIssueId, I> issuesMap = new HashMap<>();

		for (I issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}

		Set<MelnevoIssueId> changedKeys = getIssueIndex().getContainedKeys(new ArrayList<>(issuesMap.keySet()));
		for (MelnevoIssueId key : changedKeys) {
			I oldIssue = getIssueIndex().getIssue(key);
			I newIssue = issuesMap.get(key);
			// An update time of -1 is copied onto the stored issue so the equality check ignores
			// the missing time; changed issues get the commit time later in setUpdated.
			if (newIssue.getUpdated() == -1) {
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			// Unchanged issues are removed, so neither the index nor the history gets a new entry
			// for them.
			if (newIssue.equals(oldIssue)) {
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}
}
