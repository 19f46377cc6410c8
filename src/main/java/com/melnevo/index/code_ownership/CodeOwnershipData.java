/*
 * Holds, for one file, the latest commit timestamp of each author, kept apart for ordinary commits
 * and merge commits. Instances are built from a single commit with fromAuthor, combined with
 * merge, which keeps the later timestamp per author, and can be pruned by age; callers read the
 * authors through the key sets of the two maps.
 */
package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The actual data we store for each file in the {@link CodeOwnershipIndex}.
 * Contains all committing authors and the corresponding timestamps when they
 * committed to the file. We also distinguish between committing and merging.
 */
public class CodeOwnershipData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Long> committingAuthors = new HashMap<>();
	private final Map<String, Long> mergingAuthors = new HashMap<>();

	/**
	 * Builds a new object and changes neither input; committing and merging authors are merged
	 * separately, so one author can appear in both sets.
	 */
	public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
		CodeOwnershipData result = new CodeOwnershipData();
		mergeCodeOwnershipData(first.committingAuthors, second.committingAuthors, result.committingAuthors);
		mergeCodeOwnershipData(first.mergingAuthors, second.mergingAuthors, result.mergingAuthors);

		return result;
	}

	private static void mergeCodeOwnershipData(Map<String, Long> fistMap, Map<String, Long> secondMap,
			Map<String, Long> result) {
		result.putAll(fistMap);
		// When an author is in both maps the larger timestamp wins, e.g. 100 and 250 give 250;
		// authors found in only one map are kept as they are.
		secondMap.forEach((username, timestamp) -> result.merge(username, timestamp, Long::max));
	}

	/** Creates data from a single commit author. */
	public static CodeOwnershipData fromAuthor(String author, long latestCommitTimestamp, boolean isMergeCommit) {
		CodeOwnershipData result = new CodeOwnershipData();
		if (isMergeCommit) {
			result.mergingAuthors.put(author, latestCommitTimestamp);
		} else {
			result.committingAuthors.put(author, latestCommitTimestamp);
		}
		return result;
	}

	public Set<String> getCommitters() {
		return committingAuthors.keySet();
	}

	public Set<String> getMergers() {
		return mergingAuthors.keySet();
	}

	public Set<String> getCommittersAndMergers() {
		return CollectionUtils.unionSet(committingAuthors.keySet(), mergingAuthors.keySet());
	}

	/**
	 * Entries exactly at the given timestamp are kept; only strictly older ones are dropped.
	 */
	public void removeAuthorsCommittedBefore(long timestamp) {
		committingAuthors.entrySet().removeIf(entry -> entry.getValue() < timestamp);
		mergingAuthors.entrySet().removeIf(entry -> entry.getValue() < timestamp);
	}
}
