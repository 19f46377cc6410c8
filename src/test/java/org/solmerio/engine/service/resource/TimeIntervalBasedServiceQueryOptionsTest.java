/*
 * Builds a three-commit chain on master in an in-memory index and checks that parent-suffixed
 * commit parameters, one with branch and timestamp and one on HEAD, resolve through the options
 * object.
 */
package org.solmerio.engine.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/** Tests {@link TimeIntervalBasedServiceQueryOptions} with commit parameters as its description documents them. */
class TimeIntervalBasedServiceQueryOptionsTest {

	/** {@code master:2000p1} names the first parent of the commit at 2000. */
	@Test
	void resolvesParentSuffix() throws Exception {
		CommitDescriptorIndex index = new CommitDescriptorIndex(new InMemoryStore());
		// HEADp2 names no branch, and master, set as default here, is the only branch the index
		// holds.
		index.setDefaultBranchName("master");
		// Each later commit names the previous one as its parent, so the chain runs 3000 to 2000
		// to 1000, and 1000 has none.
		index.insertCommit(new ParentedCommitDescriptor("master", 1000));
		index.insertCommit(new ParentedCommitDescriptor("master", 2000, new CommitDescriptor("master", 1000)));
		index.insertCommit(new ParentedCommitDescriptor("master", 3000, new CommitDescriptor("master", 2000)));

		TimeIntervalBasedServiceQueryOptions options = new TimeIntervalBasedServiceQueryOptions(
				UnresolvedCommitDescriptorUtils.parseCommit("master:2000p1"),
				UnresolvedCommitDescriptorUtils.parseCommit("HEADp2"));

		assertEquals(new CommitDescriptor("master", 1000), options.resolveEndCommit(() -> index));
		// HEADp2 is also expected at 1000, which lies two parent links below the newest commit,
		// 3000.
		assertEquals(new CommitDescriptor("master", 1000), options.resolveBaselineCommit(() -> index));
	}
}
