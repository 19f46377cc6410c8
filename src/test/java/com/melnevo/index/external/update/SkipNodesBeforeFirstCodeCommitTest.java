/*
 * Runs the timestamp adjuster twice over the nodes of one commit tree, as repeated passes over
 * unprocessed nodes would, and checks that equal upload times are spread out only once.
 */
package com.melnevo.index.external.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tests {@link SkipNodesBeforeFirstCodeCommit} as the upload change retriever uses it, pass after pass. */
class SkipNodesBeforeFirstCodeCommitTest {

	/** Uploads of the same time get unique times once; adjusting the unprocessed nodes again keeps them. */
	@Test
	void keepsAdjustedTimestampsInLaterPasses() throws Exception {
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		// Both nodes are on main with no parents and the same time of 4000, so one of them has to
		// move; the message callback ignores what it receives.
		tree.addNode(new CommitTreeRevision("upload1", "main"), 4000, List.of(), message -> {
		}, null);
		tree.addNode(new CommitTreeRevision("upload2", "main"), 4000, List.of(), message -> {
		}, null);
		// The map gives main the value 4000, equal to the uploads' times, and the node consumer
		// does nothing.
		SkipNodesBeforeFirstCodeCommit adjuster = new SkipNodesBeforeFirstCodeCommit(
				new TimestampAdjustmentIndex(new InMemoryStore()), Map.of("main", 4000L), node -> {
				});

		adjuster.adjustTimestamps(tree.getAllRawNodes());
		// A second pass over the already adjusted nodes must not shift them again, for example to
		// 4001 and 4002.
		adjuster.adjustTimestamps(tree.getAllRawNodes());

		// One node keeps 4000 and the other gets 4001; the values are sorted because the node
		// order is not fixed.
		assertEquals(List.of(4000L, 4001L), CollectionUtils.sort(CollectionUtils.map(tree.getAllRawNodes(),
				(CommitTreeNode node) -> node.getAdjustedTimestamp().getAsLong())));
	}
}
