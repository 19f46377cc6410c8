// Stand-in for the host engine's org.solmerio.engine.index.repository.FindingIssuesMappingIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Maps finding ids to the (internal ids of the) issues they are related to. */
@Index(name = "finding-issues-mapping")
public class FindingIssuesMappingIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** Creates the index on the store. */
	public FindingIssuesMappingIndex(IStore store) {
		super(store);
	}

	/** Adds the issues to those of each of the findings. */
	public void storeFindingIssueMapping(List<String> findingIds, Set<MelnevoIssueId> issueIds)
			throws StorageException {
		List<HashSet<String>> storedIssues = getValues(findingIds);
		PairList<String, HashSet<String>> newIssues = new PairList<>();
		for (int i = 0; i < findingIds.size(); i++) {
			HashSet<String> issues = new HashSet<>();
			if (storedIssues.get(i) != null) {
				issues.addAll(storedIssues.get(i));
			}
			issueIds.forEach(issueId -> issues.add(issueId.getInternalId()));
			newIssues.add(findingIds.get(i), issues);
		}
		setValues(newIssues);
	}

	/** Returns the issues of all the findings. */
	public Set<MelnevoIssueId> getIssuesForFindingIds(List<String> findingIds) throws StorageException {
		Set<MelnevoIssueId> issueIds = new HashSet<>();
		for (HashSet<String> issues : getValues(findingIds)) {
			if (issues != null) {
				issues.forEach(internalId -> issueIds.add(MelnevoIssueId.fromInternalId(internalId)));
			}
		}
		return issueIds;
	}
}
