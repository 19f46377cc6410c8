// Stand-in for the host engine's org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for commits as clients name them. */
public class UnresolvedCommitDescriptorUtils {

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
