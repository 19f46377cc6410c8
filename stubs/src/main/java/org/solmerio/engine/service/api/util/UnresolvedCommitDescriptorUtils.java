// Stand-in for the host engine's org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for commits as clients name them. */
public class UnresolvedCommitDescriptorUtils {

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
		if (commit.getTimestamp() == UnresolvedCommitDescriptor.HEAD_TIMESTAMP) {
			return CommitDescriptor.latestOnBranch(branchName);
		}
		return new CommitDescriptor(branchName, commit.getTimestamp());
	}

	/**
	 * Parses a commit parameter: {@code [branch:]timestamp} or {@code [branch:]HEAD}; empty or {@code null} names the
	 * head of the default branch.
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
		String time = value.substring(separator + 1);
		if ("HEAD".equalsIgnoreCase(time)) {
			return new UnresolvedCommitDescriptor(branch, UnresolvedCommitDescriptor.HEAD_TIMESTAMP);
		}
		try {
			return new UnresolvedCommitDescriptor(branch, Long.parseLong(time));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid commit: " + value, e);
		}
	}
}
