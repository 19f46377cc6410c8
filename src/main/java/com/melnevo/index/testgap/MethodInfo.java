package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores information about a single method, e.g. the hash, the creation date, last change commit, predecessors, and
 * cross-annotations.
 * <p>
 * The basic values are written with {@link #serializeWithoutCrossAnnotationsTo(DataOutputStream)}, while the
 * predecessors, cross-annotation keys and semantically equivalent predecessors are written separately with
 * {@link #serializeCrossAnnotationInfo(DataOutputStream)} and read back with
 * {@link #readCrossAnnotationInfo(DataInputStream)}.
 * <p>
 * For AbapBw objects, {@link #createMethodInfoForAbapBwObjects(long, long)} creates a MethodInfo with null values for
 * the hash and the predecessors.
 */
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	private final String methodName;
	private final long creationTimestamp;
	private final long lastChangedTimestamp;
	private final String hash;
	/** Whether the method is trivial. */
	private final boolean isTrivial;

	/** The list of annotation keys annotated to this method. */
	private Set<String> crossAnnotationKeys;

	/**
	 * The commit, which is currently indexed by the key containing this MethodInfo as value.
	 */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The predecessor commits together with the index keys of the predecessor methods. Dummy predecessors have a
	 * <code>null</code> key and the timestamp 0. */
	private PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/**
	 * Contains pairs of indices of the semantically equivalent predecessors and the timestamp at which the method was
	 * last changed in a semantically relevant way.
	 *
	 * For methods that originate from a merge conflict resolution, this list is empty.
	 */
	private PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;


	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
					  CommitDescriptor lastInfoUpdateCommit,
					  PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
					  Set<String> crossAnnotationKeys, boolean isTrivial, PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp) {
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorCommitsWithKeys = predecessorCommitsWithKeys;
		this.crossAnnotationKeys = crossAnnotationKeys;
		this.isTrivial = isTrivial;
		this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp =
				semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
	}

	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
					  CommitDescriptor lastInfoUpdateCommit,
					  PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
					  Set<String> crossAnnotationKeys) {
		this(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				predecessorCommitsWithKeys, crossAnnotationKeys, false, new PairList<>());
	}

	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit) {
		// no hash in string constructor
		this(methodName, creationCommit, "");
	}

	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, boolean isTrivial) {
		// no hash in string constructor
		this(methodName, creationCommit, "", isTrivial);
	}

	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash, creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet());
	}

	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash, boolean isTrivial) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash, creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), isTrivial,
				new PairList<>());
	}

	/** Creates a predecessor list of size one, with the dummy predecessor on the dummy branch. */
	private static PairList<CommitDescriptor, String> createPredecessorListWithOnlyOneDummyOnDummyBranch() {
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		addDummyPredecessor("dummy-branch-for-testing", predecessors);
		return predecessors;
	}

	/** Constructor which assumes that there is only one predecessor (or none, if the predecessor key is
	 * <code>null</code>) */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp, String hash,
					  CommitDescriptor lastInfoUpdateCommit, String predecessorKey, CommitDescriptor predecessor,
					  Set<String> crossAnnotationKeys) {
		this(methodName, creationTimestamp, lastChangeTimestamp, hash, lastInfoUpdateCommit,
				zipPredecessors(predecessorKey, predecessor), crossAnnotationKeys);
	}

	private static PairList<CommitDescriptor, String> zipPredecessors(String predecessorKey,
																	  CommitDescriptor predecessor) {
		if (predecessorKey == null) {
			return new PairList<>();
		}
		// Builds a one-element list. A null predecessor commit with a non-null key is still added.
		return new PairList<>(Collections.singletonMap(predecessor, predecessorKey));
	}

	/** Creates an empty MethodInfo for AbapBw objects, as there is no predecessor logic etc. involved. */
	public static MethodInfo createMethodInfoForAbapBwObjects(long creationTimestamp,
															  long lastChangedTimestamp) {
		// The hash, commit and predecessors are null, so predecessor queries and serialization
		// must not be used on these instances.
		return new MethodInfo("", creationTimestamp, lastChangedTimestamp, null, null, null,
				CollectionUtils.emptySet());
	}

	/**
	 * Mutates the list in place; it fails on a MethodInfo deserialized without cross-annotation
	 * info, where the list is still null.
	 */
	void addPredecessor(CommitDescriptor commit, String key) {
		predecessorCommitsWithKeys.add(commit, key);
	}

	/** Extracts the predecessor commits from the predecessor-commit-to-key mapping */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return getPredecessorCommitsWithKeys().extractFirstList();
	}

	/** Extracts the predecessor keys from the predecessor-commit-to-key mapping */
	public List<String> extractPredecessorKeys() {
		return getPredecessorCommitsWithKeys().extractSecondList();
	}

	/** Extracts the predecessor on the given branch. If exists, does not give the first predecessor, but the real one. */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		// Dummy entries share the branch name, so they are filtered out; otherwise the dummy could
		// be returned when it happens to be listed before the real predecessor.
		return getPredecessorCommitsWithKeys().stream()
				.filter(predecessor -> predecessor.getFirst().getBranchName().equals(branchName)
						&& !isDummyCommit(predecessor.getFirst())).findFirst().orElse(null);
	}

	/** Returns whether there is a predecessor on the same branch. */
	public boolean hasPredecessorInBranch(String branchName) {
		return extractPredecessorInBranch(branchName) != null;
	}

	/** Adds a predecessor with the key null and the date 0 to start. */
	public static void addDummyPredecessor(String branchName,
										   PairList<CommitDescriptor, String> predecessorList) {
		// Timestamp 0 is the marker that isDummyCommit checks, so a real commit must never carry
		// timestamp 0 or it would be treated as a dummy.
		predecessorList.add(new CommitDescriptor(branchName, 0), null);
	}

	/** Returns true if a CommitInfo is the dummy commit we sometimes need for calculating the MethodInfo's values */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		return commit.getTimestamp() == 0;
	}

	/** Returns whether the method has no real predecessor commit on the current branch, i.e. whether its first
	 * predecessor is a dummy commit. */
	public boolean hasNoPredecessorOnCurrentBranch() {
		// An empty list counts as having no predecessor on this branch, so callers go on working,
		// but the error is logged.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error("The method " + methodName +
					" has no predecessors, but should at least have a dummy predecessor.");
			return true;
		}
		// Only the first entry is checked, so the predecessor for the current branch is expected
		// to be at index 0.
		return isDummyCommit(predecessorCommitsWithKeys.getFirst(0));
	}

	public String getHash() {
		return hash;
	}

	public boolean isTrivial() {
		return isTrivial;
	}

	public String getMethodName() {
		return methodName;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	public Set<String> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return predecessorCommitsWithKeys;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp +
				", lastChangedTimestamp=" + lastChangedTimestamp + ", hash=" + hash + ", lastInfoUpdateCommit=" +
				lastInfoUpdateCommit + ", predecessorCommits=" + getPredecessorCommitsWithKeys() +
				", crossAnnotationKeys=" + crossAnnotationKeys + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				getPredecessorCommitsWithKeys(), crossAnnotationKeys);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MethodInfo) {
			MethodInfo otherInfo = (MethodInfo) other;
			return Objects.equals(methodName, otherInfo.methodName) &&
					Objects.equals(creationTimestamp, otherInfo.creationTimestamp) &&
					Objects.equals(lastChangedTimestamp, otherInfo.lastChangedTimestamp) && Objects.equals(hash,
					otherInfo.hash) &&
					Objects.equals(lastInfoUpdateCommit, otherInfo.lastInfoUpdateCommit) &&
					Objects.equals(getPredecessorCommitsWithKeys(),
							otherInfo.getPredecessorCommitsWithKeys()) &&
					Objects.equals(crossAnnotationKeys, otherInfo.crossAnnotationKeys);
		}
		return false;
	}

	/**
	 * Field order must match deserializeWithoutCrossAnnotationsFrom exactly. lastInfoUpdateCommit,
	 * hash and methodName must be non-null here, so the AbapBw instances with a null hash and
	 * commit cannot be written this way.
	 */
	void serializeWithoutCrossAnnotationsTo(DataOutputStream dataStream) throws IOException {
		dataStream.writeLong(creationTimestamp);
		dataStream.writeLong(lastChangedTimestamp);
		dataStream.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataStream.writeLong(lastInfoUpdateCommit.getTimestamp());
		dataStream.writeUTF(hash);
		dataStream.writeUTF(methodName);
		dataStream.writeBoolean(isTrivial);
	}

	/** Method to write cross annotation info to the given stream, in the following order:
	 * <ol>
	 * <li>predecessor count: Int</li>
	 * <li>for each predecessor:<ol>
	 * 		<li>key: UTF</li> <li>branch name: UTF</li> <li>commit timestamp: Long</li></ol></li>
	 * <li>number of cross annotation keys: Int</li>
	 * <li>for each cross annotation key:<ol>
	 * 		<li>key: UTF</li></ol></li>
	 * <li>number of semantically equivalent predecessors: Int</li>
	 * <li>for each semantically equivalent predecessor:<ol>
	 * <li>index of predecessor: Int</li>
	 * <li>last change timestamp: Long</li></ol></li>
	 * </ol>
	 */
	void serializeCrossAnnotationInfo(DataOutputStream outputStream) throws IOException {
		// Order and types must stay in step with readCrossAnnotationInfo; a reader that mixes up
		// the order silently misparses every field after it.
		outputStream.writeInt(predecessorCommitsWithKeys.size());
		for (Pair<CommitDescriptor, String> predecessorWithKey : predecessorCommitsWithKeys) {
			// A null key from a dummy predecessor is written as the empty string because writeUTF
			// cannot take null; the reader maps it back to null.
			outputStream.writeUTF(StringUtils.emptyIfNull(predecessorWithKey.getSecond()));
			outputStream.writeUTF(predecessorWithKey.getFirst().getBranchName());
			outputStream.writeLong(predecessorWithKey.getFirst().getTimestamp());
		}

		outputStream.writeInt(crossAnnotationKeys.size());
		for (var key : crossAnnotationKeys) {
			outputStream.writeUTF(key);
		}

		// Each entry stores an index into predecessorCommitsWithKeys, not a commit, so the two
		// lists are only meaningful together and predecessor order must be kept.
		outputStream.writeInt(semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.size());
		for (var predecessor : semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp) {
			outputStream.writeInt(predecessor.getFirst());
			outputStream.writeLong(predecessor.getSecond());
		}
	}

	/** Parses written cross annotation info (e.g. written by {@link #serializeCrossAnnotationInfo(DataOutputStream)}
	 * and fills the MethodInfo object with the values read.*/
	void readCrossAnnotationInfo(DataInputStream dataInputStream) throws IOException {
		int predecessorCount = dataInputStream.readInt();
		this.predecessorCommitsWithKeys = new PairList<>(predecessorCount);
		for (int i = 0; i < predecessorCount; i++) {
			// The inverse of the empty-string encoding on write, so dummy predecessors come back
			// with a null key. A real key that was empty would also come back as null.
			String predecessorKey = StringUtils.nullIfEmpty(dataInputStream.readUTF());
			this.predecessorCommitsWithKeys.add(
					new CommitDescriptor(dataInputStream.readUTF(), dataInputStream.readLong()),
					predecessorKey);
		}

		int crossAnnotationKeyCount = dataInputStream.readInt();
		this.crossAnnotationKeys = new HashSet<>(crossAnnotationKeyCount);
		for (int i = 0; i < crossAnnotationKeyCount; i++) {
			crossAnnotationKeys.add(dataInputStream.readUTF());
		}

		int semanticallyEquivalentPredecessorCount = dataInputStream.readInt();
		this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp = new PairList<>(semanticallyEquivalentPredecessorCount);
		for (int i = 0; i < semanticallyEquivalentPredecessorCount; i++) {
			this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.add(
					dataInputStream.readInt(),
					dataInputStream.readLong());
		}
	}

	/**
	 * The commit read here becomes lastInfoUpdateCommit, even though the local name calls it the
	 * creation commit.
	 */
	static MethodInfo deserializeWithoutCrossAnnotationsFrom(DataInputStream dataStream) throws IOException {
		long creationTimestamp = dataStream.readLong();
		long lastChangedTimestamp = dataStream.readLong();
		String creationCommitBranch = dataStream.readUTF();
		long creationCommitTimestamp = dataStream.readLong();
		CommitDescriptor creationCommit =
				new CommitDescriptor(creationCommitBranch, creationCommitTimestamp);
		String hash = dataStream.readUTF();
		String methodName = dataStream.readUTF();
		boolean isTrivial = dataStream.readBoolean();

		// Predecessors, cross-annotation keys and equivalence data stay null until
		// readCrossAnnotationInfo fills them; methods that touch predecessorCommitsWithKeys throw
		// until then, except calculatePredecessors, which checks for null.
		return new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp, hash,
				creationCommit, (PairList<CommitDescriptor, String>) null,
				(Set<String>) null, isTrivial, null);
	}

	/** Returns a list of associated MethodPredecessors for all true predecessors of this object. Works like
	 * {@link #calculatePredecessorsFromOtherBranches(SchemaAwareStorageSystem)}, but takes *all* predecessors and does not filter
	 * for predecessors on the current branch. */
	public List<AssociatedMethodInfo> calculatePredecessors(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		if (predecessorCommitsWithKeys == null) {
			return result;
		}
		// make sure it takes the info from the predecessor's commit, not our current commit
		// (they can be different)
		for (Pair<CommitDescriptor, String> predecessorWithKey : predecessorCommitsWithKeys) {
			CommitDescriptor predecessorCommit = predecessorWithKey.getFirst();
			String predecessorKey = predecessorWithKey.getSecond();
			if (isDummyCommit(predecessorCommit)) {
				/*
				 * Ignore dummy predecessor commits, we know what they do (or better, don't do)!
				 */
				continue;
			}
			// Opens the index at the predecessor's own branch and timestamp, because the key is
			// only valid in that snapshot, not at this method's commit.
			MethodInfoIndex index = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(),
							predecessorCommit.getTimestamp()));

			String predecessorUniformPath = MethodInfoIndex.getUniformPathFromKey(predecessorKey);
			OffsetBasedRegion predecessorRegion = MethodInfoIndex.getRegion(predecessorKey);
			MethodInfo predecessorInfo =
					index.getMethodInfoWithCrossAnnotationInfo(predecessorUniformPath, predecessorRegion);
			// A real predecessor key that cannot be resolved means the index is inconsistent, so
			// this fails instead of skipping the entry.
			CCSMAssert.isNotNull(predecessorInfo,
					"Incorrect predecessor info for method " + this + " at " + lastInfoUpdateCommit +
							": Predecessor " + predecessorKey + " at " + predecessorCommit +
							" not found in index");
			result.add(new AssociatedMethodInfo(predecessorUniformPath, predecessorRegion,
					predecessorInfo));
		}
		return result;
	}

	/** Returns a list of associated MethodPredecessors for all true predecessors of this object, which are NOT on the
	 * same branch. (So the branch stated at the last info update commit.)
	 */
	public List<AssociatedMethodInfo> calculatePredecessorsFromOtherBranches(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> result = calculatePredecessors(projectStorageSystem);
		// Compares against the predecessor's own update commit branch; predecessors on this
		// method's branch are dropped.
		return result.stream()
				.filter(predecessor -> !predecessor.getLastInfoUpdateCommit().getBranchName()
						.equals(getLastInfoUpdateCommit().getBranchName())).collect(Collectors.toList());
	}

	/** True if it can be stated that this method really changed at the last commit. This is the case if it is an added
	 * method, or its last change timestamp equals the last info update commit (which makes sure it is not a copy) */
	public boolean hadARealChangeSinceItsPredecessor() {
		// A method unchanged since its predecessor keeps an older lastChangedTimestamp, so
		// equality with the update commit timestamp means it changed in that commit. For example,
		// lastChanged 100 and update commit 100 is a real change, while lastChanged 80 and update
		// commit 100 is a copy.
		return isAddedMethod() ||
				this.lastChangedTimestamp == getLastInfoUpdateCommit().getTimestamp();
	}

	/** True if this method was created in a merge conflict resolution commit. A method can originate from a merge
	 * conflict resolution commit, when the following conditions apply:
	 * <ul>
	 * <li>the method has multiple predecessors,</li>
	 * <li>and none of them are semantically equivalent to the current method.</li>
	 * </ul>
	 */
	public boolean isMergeConflictResolution() {
		// An empty equivalence list only means conflict resolution when there is more than one
		// predecessor; single-predecessor methods always have an empty list from the shorter
		// constructors.
		return isFromMergeCommit() &&
				this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.isEmpty();
	}

	/** Returns whether this method info is from a merge commit. Hereby, this has nothing to do per se with the
	 * semantics of the method (regarding its predecessors).
	 * <br>
	 * Note that this also includes methods not changed in the merge commit (so the method is semantically equivalent
	 * to all of its predecessors). */
	private boolean isFromMergeCommit() {
		// Dummy predecessors count toward the size, so a dummy plus one real predecessor also
		// counts as from a merge.
		return predecessorCommitsWithKeys.size() > 1;
	}

	public boolean hasNoRealPredecessors() {
		// Returns true for an empty list, because allMatch on an empty stream is true.
		return predecessorCommitsWithKeys.stream()
				.allMatch(predecessorCommit -> isDummyCommit(predecessorCommit.getFirst()));
	}

	/** Returns whether the method was added in the last info update commit. */
	public boolean isAddedMethod() {
		return this.creationTimestamp == lastInfoUpdateCommit.getTimestamp();
	}

	public PairList<Integer, Long> getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp() {
		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
	}

	/**
	 * Returns -1 both when the commit is not a predecessor and when it is not semantically
	 * equivalent; callers must treat -1 as "unknown", not as a timestamp. Only the first matching
	 * predecessor commit is used.
	 */
	public long getLastChangeTimestampForPredecessorCommit(CommitDescriptor commit) {
		Optional<Integer> index = predecessorCommitsWithKeys.indexOfFirst(commit);
		if (index.isEmpty()) {
			LOGGER.error("The specified commit is not part of the method's predecessors " + commit.toString());
			return -1;
		}
		Optional<Integer> indexInSemanticallyEquivalentPredecessors =
				semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.indexOfFirst(index.get());

		if (indexInSemanticallyEquivalentPredecessors.isEmpty()) {
			LOGGER.error(
					"Could not find the last change timestamp for the given commit: " + commit.toString());
			return -1;
		}

		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getSecond(indexInSemanticallyEquivalentPredecessors.get());
	}

	public List<CommitDescriptor> getSemanticallyEquivalentPredecessorCommits() {
		int index = 0;
		List<CommitDescriptor> semanticallyEquivalentPredecessors = new ArrayList<>();
		// index must go up once for every predecessor, matched or not, so it stays aligned with
		// the positions written in the equivalence list.
		for (Pair<CommitDescriptor, String> predecessorCommitWithKey : predecessorCommitsWithKeys) {
			if (semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getFirstList().contains(index++)) {
				semanticallyEquivalentPredecessors.add(predecessorCommitWithKey.getFirst());
			}
		}
		return semanticallyEquivalentPredecessors;
	}

}
