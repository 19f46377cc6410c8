/*
 * Prepares per-parent inputs for a code change analysis step and hands them to a subclass. The
 * public execute first pads each list of parent-revision indexes with an empty in-memory index
 * when the list is empty. It then builds one IndexContainer per parent commit and passes the
 * collection to the abstract execute. The parent list is read from the scheduling commit, and the
 * parent count is recorded as a side effect of that build. The padding must run before the build,
 * because the build reads element 0 of each list. The getters expose the delta and the
 * current-revision indexes.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Index synchronizer for the code change index.
 */
public abstract class CodeChangeIndexSynchronizerBase extends AnalysisStepBase {

	/** The content delta for this analysis pass. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The old index. */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> oldContentIndexes;

	/** The new index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex newContentIndex;

	/** The old index. */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CodeChangeIndex> oldCodeChangeIndexes;

	/** The new index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private CodeChangeIndex newCodeChangeIndex;

	/** The index with the old method infos. */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> oldMethodInfoIndexes;

	/** The index with the new method infos. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private MethodInfoIndex newMethodInfoIndex;

	/**
	 * Number of containers built by the last execute: the parent list size, or 1 when there are no
	 * real parents. It stays 0 until execute has run.
	 */
	private int parentCommitCount;

	@Override
	public final void execute() throws StorageException {
		// An empty list would make get(0) in createArtificialParentCommit throw. A commit without
		// parent revisions is therefore compared against an empty index instead.
		if (oldCodeChangeIndexes.isEmpty()) {
			oldCodeChangeIndexes.add(new CodeChangeIndex(new InMemoryStore()));
		}
		if (oldContentIndexes.isEmpty()) {
			oldContentIndexes.add(new TokenElementIndex(new InMemoryStore()));
		}
		if (oldMethodInfoIndexes.isEmpty()) {
			oldMethodInfoIndexes.add(new MethodInfoIndex(new InMemoryStore()));
		}

		// Builds the containers only after all three lists hold at least one element.
		execute(buildParentCommitInfos());
	}

	/** Executes the code change analysis */
	protected abstract void execute(UnmodifiableCollection<IndexContainer> parentCommitInfos) throws StorageException;

	/**
	 * Pairs parent commit i with element i of each old index list. This requires the lists to
	 * follow the parent order and to be at least as long as the parent list. Example: a merge with
	 * two parents yields two containers and sets the count to 2.
	 */
	private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {
		if (!(getSchedulingCommit() instanceof ParentedCommitDescriptor)) {
			parentCommitCount = 1;
			return createArtificialParentCommit();
		}
		ParentedCommitDescriptor commitDescriptor = (ParentedCommitDescriptor) getSchedulingCommit();
		UnmodifiableList<CommitDescriptor> parentCommits = commitDescriptor.getParentCommits();
		if (parentCommits.isEmpty()) {
			parentCommitCount = 1;
			return createArtificialParentCommit();
		}
		parentCommitCount = parentCommits.size();
		return CollectionUtils.asUnmodifiable(IntStream.range(0, parentCommits.size())
				.mapToObj(i -> new IndexContainer(parentCommits.get(i), oldContentIndexes.get(i),
						oldCodeChangeIndexes.get(i), oldMethodInfoIndexes.get(i))).collect(Collectors.toList()));
	}

	/**
	 * Stands in the scheduling commit itself as the single parent descriptor, paired with the
	 * first (possibly padded) old indexes.
	 */
	private UnmodifiableCollection<IndexContainer> createArtificialParentCommit() {
		return CollectionUtils.asUnmodifiable(Collections.singleton(new IndexContainer(getSchedulingCommit(),
				oldContentIndexes.get(0), oldCodeChangeIndexes.get(0), oldMethodInfoIndexes.get(0))));
	}

	/** Returns the content delta. */
	protected KeyDelta getContentDelta() {
		return contentDelta;
	}

	/** Returns the new code change index. */
	protected CodeChangeIndex getCodeChangeIndex() {
		return newCodeChangeIndex;
	}

	/** Returns the new method info index. */
	protected MethodInfoIndex getMethodInfoIndex() {
		return newMethodInfoIndex;
	}

	/** Returns the new content index. */
	protected TokenElementIndex getContentInfoIndex() {
		return newContentIndex;
	}

	/**
	 * Meaningful only after execute has called buildParentCommitInfos.
	 */
	public int getParentCommitCount() {
		return parentCommitCount;
	}

}
