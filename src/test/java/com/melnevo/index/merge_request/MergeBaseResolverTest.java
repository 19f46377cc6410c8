package com.melnevo.index.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Computes merge bases on a commit index filled by hand. */
class MergeBaseResolverTest {

	/** main c1 - c2 - c3, feature off the first commit c1 with f1 alone: the merge base of feature into main is c1. */
	@Test
	void mergeBaseOfOneCommitBranch() throws Exception {
		CommitDescriptorIndex index = new CommitDescriptorIndex(new InMemoryStore());
		ParentedCommitDescriptor c1 = new ParentedCommitDescriptor("main", 1000);
		// The parents come after branch and timestamp; c1 has none.
		ParentedCommitDescriptor f1 = new ParentedCommitDescriptor("feature", 2000, c1);
		ParentedCommitDescriptor c2 = new ParentedCommitDescriptor("main", 3000, c1);
		ParentedCommitDescriptor c3 = new ParentedCommitDescriptor("main", 4000, c2);
		// Parents are inserted before their children.
		for (ParentedCommitDescriptor commit : new ParentedCommitDescriptor[] { c1, f1, c2, c3 }) {
			index.insertCommit(commit);
		}

		// Source first, then the head of the target: f1 into c3.
		MergeBaseInfo info = MergeBaseResolver.computeMergeBaseInfo(f1, c3, index).orElseThrow();
		assertEquals(new CommitDescriptor(c1), new CommitDescriptor(info.getMergeBase()));
	}

	/**
	 * main c1 - c2 - c3, feature off c1 with f1 and f2 (also off c1) merged in m: the oldest non-merge ancestor of
	 * the source is f1.
	 */
	@Test
	void oldestNonMergeAncestorOfSource() throws Exception {
		CommitDescriptorIndex index = new CommitDescriptorIndex(new InMemoryStore());
		ParentedCommitDescriptor c1 = new ParentedCommitDescriptor("main", 1000);
		ParentedCommitDescriptor f1 = new ParentedCommitDescriptor("feature", 2000, c1);
		ParentedCommitDescriptor f2 = new ParentedCommitDescriptor("feature2", 2500, c1);
		// m merges f1 and f2, both off c1. f1 at 2000 is older than f2 at 2500, hence f1.
		ParentedCommitDescriptor m = new ParentedCommitDescriptor("feature", 2800, f1, f2);
		ParentedCommitDescriptor c2 = new ParentedCommitDescriptor("main", 3000, c1);
		ParentedCommitDescriptor c3 = new ParentedCommitDescriptor("main", 4000, c2);
		for (ParentedCommitDescriptor commit : new ParentedCommitDescriptor[] { c1, f1, f2, m, c2, c3 }) {
			index.insertCommit(commit);
		}

		MergeBaseInfo info = MergeBaseResolver.computeMergeBaseInfo(m, c3, index).orElseThrow();
		assertEquals(new CommitDescriptor(f1), new CommitDescriptor(info.getOldestNonMergeAncestorOfSource().get()));
	}
}
