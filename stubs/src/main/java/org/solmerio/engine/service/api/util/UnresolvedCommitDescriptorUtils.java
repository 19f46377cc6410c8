// Stand-in for the host engine's org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for commits as clients name them. */
public class UnresolvedCommitDescriptorUtils {

	/** The timestamp (or HEAD) of a commit parameter and its optional parent suffix {@code p<N>}. */
	private static final Pattern TIME_AND_PARENT_OFFSET_PATTERN = Pattern.compile("(.*?)(?:p(\\d+))?");

	/**
	 * Resolves the commit: a missing branch is the default branch (read from the commit descriptor index, which is
	 * only created then), a head timestamp the latest commit on the branch.
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor commit,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		String branchName = commit.getBranchName();
		if (branchName == null) {
			branchName = commitDescriptorIndexFactory.create().getDefaultBranchName();
		}
		CommitDescriptor resolved;
		if (commit.getTimestamp() == UnresolvedCommitDescriptor.HEAD_TIMESTAMP) {
			resolved = CommitDescriptor.latestOnBranch(branchName);
		} else {
			resolved = new CommitDescriptor(branchName, commit.getTimestamp());
		}
		if (commit.getParentOffset() == 0) {
			return resolved;
		}
		return resolveParent(resolved, commit.getParentOffset(), commitDescriptorIndexFactory.create());
	}

	/** Returns the commit the offset of first parents back from the latest commit at or before the given one. */
	private static CommitDescriptor resolveParent(CommitDescriptor commit, int parentOffset,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		Optional<CommitDescriptor> latest = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0);
		List<CommitDescriptor> history = new ArrayList<>();
		if (latest.isPresent()) {
			history = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(latest.get(), 0);
		}
		if (history.size() <= parentOffset) {
			throw new StorageException("No commit " + parentOffset + " first parents back from " + commit);
		}
		return history.get(parentOffset);
	}

	/**
	 * Parses a commit parameter: {@code [branch:]timestamp} or {@code [branch:]HEAD}, optionally followed by
	 * {@code p<N>} for the N-th first parent of that commit; empty or {@code null} names the head of the default branch.
	 */
	public static UnresolvedCommitDescriptor parseCommit(@Nullable String value) {
		if (StringUtils.isEmpty(value)) {
			return new UnresolvedCommitDescriptor(null, UnresolvedCommitDescriptor.HEAD_TIMESTAMP);
		}
		int separator = value.lastIndexOf(':');
		String branch = null;
		if (separator >= 0) {
			branch = value.substring(0, separator);
		}
		Matcher matcher = TIME_AND_PARENT_OFFSET_PATTERN.matcher(value.substring(separator + 1));
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid commit: " + value);
		}
		String time = matcher.group(1);
		int parentOffset = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
		if ("HEAD".equalsIgnoreCase(time)) {
			return new UnresolvedCommitDescriptor(branch, UnresolvedCommitDescriptor.HEAD_TIMESTAMP, parentOffset);
		}
		try {
			return new UnresolvedCommitDescriptor(branch, Long.parseLong(time), parentOffset);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid commit: " + value, e);
		}
	}
}
