package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains information about the merge base commit and branch parent commit of a set of commits. */
@ExportToTypeScript
public class MergeBaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The head of the commit history of the source and target commit. This is the common ancestor commit of the
	 * commits.
	 */
	@JsonProperty("mergeBase")
	private final CommitDescriptor mergeBase;

	/**
	 * The commit where the source commit branch originated from. This works with the target branch merged into the
	 * source branch but is ambiguous otherwise.
	 */
	@JsonProperty("branchPoint")
	private final CommitDescriptor branchPoint;

	/**
	 * The first commit on the source commit branch that is not a merge commit. This is not necessarily the commit after
	 * {@link #branchPoint} if that commit is a merge commit. It should be used when getting log file entries. Otherwise
	 * duplicated merged commits may lead to duplications
	 */
	@JsonProperty("oldestNonMergeAncestorOfSource")
	private final ParentedCommitDescriptor oldestNonMergeAncestorOfSource;

	/** The commits that are an ancestor of the source commit and not an ancestor of the merge base. */
	@JsonProperty("ancestorsOfSource")
	private final List<ParentedCommitDescriptor> ancestorsOfSource;

	/** Should be instantiated using {@link MergeBaseResolver#computeMergeBaseInfo} */
	@JsonCreator
	public MergeBaseInfo(@JsonProperty("mergeBase") CommitDescriptor mergeBase,
			@JsonProperty("branchPoint") CommitDescriptor branchPoint,
			@JsonProperty("oldestNonMergeAncestorOfSource") ParentedCommitDescriptor oldestNonMergeAncestorOfSource,
			@JsonProperty("ancestorsOfSource") Collection<ParentedCommitDescriptor> ancestorsOfSource) {
		// Only the merge base is required; branch point and oldest non-merge ancestor may be null
		// and are exposed as empty Optionals by their getters.
		this.mergeBase = Preconditions.checkNotNull(mergeBase);
		this.branchPoint = branchPoint;
		this.oldestNonMergeAncestorOfSource = oldestNonMergeAncestorOfSource;
		// Sorting happens once here, so getAncestorsOfSource and getRelevantCommits always see
		// chronological order no matter how the collection was ordered. A null collection throws
		// here.
		this.ancestorsOfSource = ancestorsOfSource.stream().sorted(CommitDescriptor.BY_TIMESTAMP_COMPARATOR)
				.collect(Collectors.toList());
	}

	/** The calculated merge base commit, which can be ambiguous in some commit histories. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/**
	 * An optional branch parent commit. This will be empty if the commit was not reachable by starting from the end of
	 * the source branch and traversing the commit history from the target commit. This may occur if the source branch
	 * was merged into the target branch or in Githubs pull request case if this is a synthetic merge commit of the
	 * actual source commit. If present, this will be the commit where the source commits originated from.
	 */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}

	/**
	 * The commits that are an ancestor of the source commit and not an ancestor of the merge base, ordered
	 * chronologically.
	 */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		// Read-only view over the sorted list, so callers can't reorder or change the stored
		// ancestors.
		return Collections.unmodifiableList(ancestorsOfSource);
	}

	/**
	 * @return the first commit on the source commit's branch that is not a merge commit or empty if the source commit
	 *         has to be merged, it's a merge commit etc. so that it's not necessary to be identified
	 * @see #oldestNonMergeAncestorOfSource
	 */
	public Optional<ParentedCommitDescriptor> getOldestNonMergeAncestorOfSource() {
		return Optional.ofNullable(oldestNonMergeAncestorOfSource);
	}

	/**
	 * A commit is "relevant" if it's not a merge commit or all of it's parent commits are part specified
	 * {@link #ancestorsOfSource}.
	 */
	public List<CommitDescriptor> getRelevantCommits() {
		// Set copy gives constant-time parent lookups, so the filter does not rescan the list for
		// each merge commit.
		Set<CommitDescriptor> ancestorSet = new HashSet<>(ancestorsOfSource);
		// Filtering keeps the chronological order of ancestorsOfSource.
		return ancestorsOfSource.stream().filter(commit -> isRelevantCommit(commit, ancestorSet))
				.collect(Collectors.toList());
	}

	/**
	 * Non-merge commits always count. A merge commit counts only if every parent lies inside the
	 * source-only range, e.g. a merge of two source commits. A merge that brings in any commit
	 * from outside is dropped.
	 */
	private static boolean isRelevantCommit(ParentedCommitDescriptor commit, Set<CommitDescriptor> ancestorSet) {
		return !commit.isMergeCommit() || ancestorSet.containsAll(commit.getParentCommits());
	}
}
