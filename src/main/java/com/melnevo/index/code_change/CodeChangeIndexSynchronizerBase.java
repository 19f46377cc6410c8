package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Base class for analysis steps that use the changed lines from the {@link TokenElementIndex} to update the
 * persistence {@link CodeChangeIndex}. Analysis steps based on this synchronizer can utilize the
 * {@link MatchRegion}s and the {@link MethodRegionMatching}.
 */
public abstract class CodeChangeIndexSynchronizerBase extends AnalysisStepBase {

	/**
	 * The key delta from the content info index, which holds the elements that were scanned into tokens and whose lines
	 * were diffed.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/**
	 * These lists are indexed in the same order as the scheduling commit's parent commits;
	 * buildParentCommitInfos pairs them by position.
	 */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> oldContentIndexes;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex newContentIndex;

	/** Index with change timestamps for each region. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CodeChangeIndex> oldCodeChangeIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeChangeIndex newCodeChangeIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> oldMethodInfoIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodInfoIndex newMethodInfoIndex;

	/**
	 * String used to separate branch, parent path and other values for fast string searching.
	 */
	protected static final String KEY_SEPARATOR = "-_##-##_-";

	private int parentCommitCount;

	/** Keeps track of unmatched part regions that are processed chronologically by commit date in the BFS. */
	private final Map<BranchWithParent, MethodRegionMatching> unmatchedRegionsByBranchAndParentBranch = new HashMap<>();

	/** Keeps track of refactoring detector instances that need to be passed on in the BFS. */
	private final Map<BranchWithParent, RefactoringDetector> refactoringDetectorByBranchAndParentBranch = new HashMap<>();

	/** Keeps track of handled deleted paths that need to be passed on in the BFS. */
	private final Map<BranchWithParent, Set<String>> alreadyDeletedPathsByBranchAndParentBranch = new HashMap<>();

	/**
	 * Contains the mapping from the key of a region in a branch and parent revision to its content even after
	 * processing delta batches.
	 */
	private final Map<String, MatchRegionContent> regionContentsByRegionKey = new HashMap<>();

	/**
	 * Contains the mapping from a branch to its already collected {@link MethodInfoContainer}s (those of the other
	 * parents that were already processed).
	 */
	private final Map<String, HashMap<String, MethodInfoContainer>> alreadyCollectedMethodInfosByBranch = new HashMap<>();

	/** The batch size to use when splitting the content index delta. */
	private static final int BATCH_SIZE = 500;

	@Override
	public final void execute() throws StorageException {
		// this implies that we're at the first commit, and we fake predecessors to make the code simpler
		if (oldCodeChangeIndexes.isEmpty()) {
			// Each list gets an empty in-memory index on the first commit so that
			// createArtificialParentCommit can always read element 0 of each list.
			oldCodeChangeIndexes.add(new CodeChangeIndex(new InMemoryStore()));
		}
		if (oldContentIndexes.isEmpty()) {
			oldContentIndexes.add(new TokenElementIndex(new InMemoryStore()));
		}
		if (oldMethodInfoIndexes.isEmpty()) {
			oldMethodInfoIndexes.add(new MethodInfoIndex(new InMemoryStore()));
		}

		// split key delta into batches that are processed one after another
		List<KeyDelta> deltaBatches = contentDelta.split(BATCH_SIZE);
		// The parent containers are built once and shared by all batches; this also sets
		// parentCommitCount before any batch is processed.
		UnmodifiableCollection<IndexContainer> parentCommitContainers = buildParentCommitInfos();

		// Batches run in order and share the maps held by this instance, so state saved while
		// handling one batch is visible to later ones.
		for (KeyDelta deltaBatch : deltaBatches) {
			processSingleDeltaBatch(parentCommitContainers, deltaBatch);
		}
	}

	/**
	 * Processes a single batch of the key delta for the {@link CodeChangeIndex}
	 * 
	 * @param parentCommitContainers the container holding the parent commit revisions. Contains one artificial parent
	 *                               commit if the scheduling commit has no parent commits.
	 * @param deltaBatch             a single batch to be processed.
	 */
	protected abstract void processSingleDeltaBatch(UnmodifiableCollection<IndexContainer> parentCommitContainers,
			KeyDelta deltaBatch) throws StorageException;

	private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {
		// A commit without parent information is treated as having one artificial parent, the
		// scheduling commit itself, backed by the indexes of parent slot 0.
		if (!(getSchedulingCommit() instanceof ParentedCommitDescriptor)) {
			parentCommitCount = 1;
			return createArtificialParentCommit();
		}

		UnmodifiableList<CommitDescriptor> parentCommits = ((ParentedCommitDescriptor) getSchedulingCommit())
				.getParentCommits();

		// no parent commits, so we use a single artificial parent
		if (parentCommits.isEmpty()) {
			parentCommitCount = 1;
			return createArtificialParentCommit();
		}

		// This assumes each old-index list holds at least as many entries as there are parent
		// commits, since entry i is paired with parent i.
		parentCommitCount = parentCommits.size();
		return CollectionUtils.asUnmodifiable(IntStream.range(0, parentCommits.size())
				.mapToObj(i -> new IndexContainer(parentCommits.get(i),
						oldContentIndexes.get(i),
						oldCodeChangeIndexes.get(i),
						oldMethodInfoIndexes.get(i)))
				.collect(Collectors.toList()));
	}

	private UnmodifiableCollection<IndexContainer> createArtificialParentCommit() {
		return CollectionUtils.asUnmodifiable(Collections.singleton(
				new IndexContainer(getSchedulingCommit(), oldContentIndexes.get(0), oldCodeChangeIndexes.get(0),
						oldMethodInfoIndexes.get(0))));
	}

	/**
	 * Returns the instance to the {@link CodeChangeIndex} managed by this synchronizer that should be the target for all
	 * modifications on the index.
	 */
	protected CodeChangeIndex getCodeChangeIndex() {
		return newCodeChangeIndex;
	}

	/**
	 * Returns the instance of the {@link MethodInfoIndex} in which modifications should be added.
	 */
	protected MethodInfoIndex getMethodInfoIndex() {
		return newMethodInfoIndex;
	}

	/**
	 * Returns the instance of the {@link TokenElementIndex} that we are currently processing. It is already updated to
	 * contain the current commit, and should thus be used to query the regions' content.
	 */
	protected TokenElementIndex getContentInfoIndex() {
		return newContentIndex;
	}

	/** Returns the number of parent commits. */
	public int getParentCommitCount() {
		return parentCommitCount;
	}

	/**
	 * Returns the {@link MethodRegionMatching} from the previous processing step of the line-diff for the given commit
	 * (branch, revision). Will return a new empty {@link MethodRegionMatching} if none was saved.
	 */
	protected MethodRegionMatching getUnmatchedRegions(String currentBranch, String parentBranch)
			throws StorageException {
		// The key is the branch together with its parent branch, so a merge commit keeps a
		// separate matching for each parent.
		MethodRegionMatching unmatchedRegions = unmatchedRegionsByBranchAndParentBranch
				.get(new BranchWithParent(currentBranch, parentBranch));
		if (unmatchedRegions == null) {
			unmatchedRegions = new MethodRegionMatching();
		}
		return unmatchedRegions;
	}

	/** Sets the processed {@link MethodRegionMatching} for the given commit (branch, revision). */
	protected void setUnmatchedRegions(String branch, String parentBranch, MethodRegionMatching unmatchedRegions) {
		unmatchedRegionsByBranchAndParentBranch.put(new BranchWithParent(branch, parentBranch), unmatchedRegions);
	}

	/**
	 * Returns the {@link RefactoringDetector} from the predecessor for the given branch, or a new one if none was
	 * stored.
	 *
	 * @param parentBranch may be {@code null}.
	 */
	protected RefactoringDetector getRefactoringDetector(String branch, String parentBranch) throws StorageException {
		RefactoringDetector refactoringDetector = refactoringDetectorByBranchAndParentBranch
				.get(new BranchWithParent(branch, parentBranch));
		if (refactoringDetector == null) {
			// A new detector starts from the scheduling commit's timestamp.
			refactoringDetector = new RefactoringDetector(getSchedulingCommit().getTimestamp());
		}
		return refactoringDetector;
	}

	/**
	 * Sets the {@link RefactoringDetector} such that it is available for the next BFS traversal.
	 *
	 * @param parentBranch may be {@code null}.
	 */
	protected void setRefactoringDetector(String branch, String parentBranch, RefactoringDetector refactoringDetector)
			throws StorageException {
		refactoringDetectorByBranchAndParentBranch.put(new BranchWithParent(branch, parentBranch), refactoringDetector);
	}

	/**
	 * Returns the content previously stored via {@link #setContentForRegions} for the given regions. Regions without
	 * stored content yield {@code null}.
	 */
	protected List<MatchRegionContent> getContentForRegions(String branch, String parentBranch,
			List<MatchRegion> regions, boolean isNew) {
		// The list that is returned matches the order of regions, and entries are null where
		// nothing was stored under that key.
		return CollectionUtils.map(regions,
				region -> regionContentsByRegionKey.get(makeNewOldRegionKey(branch, parentBranch, region, isNew)));
	}

	/** Stores the content of the given regions. */
	protected void setContentForRegions(String branch, String parentBranch, List<MatchRegion> regions, boolean isNew) {
		// This returns early for an empty list of regions.
		if (regions.isEmpty()) {
			return;
		}
		regions.forEach((region) -> {
			String key = makeNewOldRegionKey(branch, parentBranch, region, isNew);
			// Content stays in this map for as long as the step runs, so later delta batches can
			// look it up after its region objects are gone.
			regionContentsByRegionKey.put(key, region.getContent());
		});
	}

	/**
	 * Sets all collected {@link MethodInfoContainer} to be available to the {@link MethodInfoIndexSynchronizer}
	 * afterwards.
	 */
	protected void setAlreadyCollectedMethodContainers(String branch,
			HashMap<String, MethodInfoContainer> methodContainersByUniformPath) {
		alreadyCollectedMethodInfosByBranch.put(branch, methodContainersByUniformPath);
	}

	/**
	 * Over the course of the whole execution of this step, we keep track of the key into the
	 * {@link #regionContentsByRegionKey} map by branch (the current commit), parent branch and the path and region key,
	 * and whether they are for the new or old commit differentiated with a prefix.
	 */
	private static String makeNewOldRegionKey(String branch, String parentBranch, MatchRegion region, boolean isNew) {
		// The o: and n: prefixes keep old-commit and new-commit content for the same region from
		// overwriting each other.
		String prefix = "o:";
		if (isNew) {
			prefix = "n:";
		}

		return makeKey(branch, parentBranch + KEY_SEPARATOR + prefix
				+ MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region));
	}

	/** Makes a key consisting of a branch and some other data identifier. */
	protected static String makeKey(String branchName, String dataSpecificKey) {
		// The separator is an unusual sequence, so keys are unlikely to collide when branch names
		// or paths contain ordinary punctuation.
		return branchName + KEY_SEPARATOR + dataSpecificKey;
	}

	/**
	 * Returns the {@link MethodInfoContainer} by uniform path that was already collected for the given branch. Will be
	 * a new empty map if nothing was collected.
	 */
	protected HashMap<String, MethodInfoContainer> getAlreadyCollectedMethodContainers(String branch)
			throws StorageException {
		// The empty map is only created, never stored, so changes made to it are lost unless it is
		// passed to setAlreadyCollectedMethodContainers.
		return CollectionUtils.emptyIfNull(alreadyCollectedMethodInfosByBranch.get(branch), HashMap::new);
	}

	/** Set handled deleted paths for re-using them in the next step. */
	protected void setAlreadyHandledDeletedPaths(String currentBranch, String parentBranch,
			Set<String> handledDeletedPaths) throws StorageException {
		alreadyDeletedPathsByBranchAndParentBranch.put(new BranchWithParent(currentBranch, parentBranch),
				handledDeletedPaths);
	}

	/**
	 * Returns the already handled deleted paths for the given commit (branch, revision). Will return a new empty set
	 * if nothing is stored.
	 */
	protected Set<String> getAlreadyHandledDeletedPaths(String currentBranch, String parentBranch)
			throws StorageException {
		Set<String> result = alreadyDeletedPathsByBranchAndParentBranch
				.get(new BranchWithParent(currentBranch, parentBranch));
		if (result == null) {
			// A fresh set is returned but not stored; callers must pass it to
			// setAlreadyHandledDeletedPaths for it to persist.
			return new HashSet<>();
		}
		return result;
	}

	/** Contains a branch and the respective parent branch. */
	private static record BranchWithParent(String branch, String parentBranch) {
	}

}
