package com.melnevo.index.external.tools;

import com.melnevo.index.backup.ExternalUploadIndexRepairer;
import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Modifies or deletes an {@link ExternalUploadIndexBase} in a safe and transactional manner. The modification storage
 * system is automatically rolled back to any necessary commit if a modification is added and it provides the
 * information necessary to modify and commit the data later in a fully scheduling- and rollback-aware fashion.
 */
public class ExternalUploadIndexModifier<COMMIT extends Serializable> {

	/** Storage system containing the index before modification */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Transactional storage system that is only used to store temporary data required for adding/modifying additional
	 * commits.
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;

	/**
	 * Proxy to the transactional storage system that enables easy access to the newly created index entries.
	 */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	/** Raw external upload index containing the index before modification. */
	private final IStore inputResultStore;

	/** Raw external upload index in the modification storage system */
	private final IStore outputResultStore;

	/**
	 * All commit descriptors earlier than any of these will be considered to be affected by the modification.
	 * Therefore, all of the caches for those commit descriptors must be cleared and data extractions for those commit
	 * descriptors must be re-run. This list is not consolidated and may contain commits on different branches and with
	 * differing timestamps.
	 */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	/** Unique name of the external upload index type that should be modified */
	private final String indexName;

	/** This index class contains the external upload index type's schema definition. */
	private final Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass;

	/**
	 * Constructor.
	 * 
	 * @param rawProjectStorageSystem
	 *            The raw storage system below the project storage system.
	 * @param storageSystemCacheProvider
	 *            The usual StorageCacheProvider.
	 * @param tempStoreCreator
	 *            Creates a temporary store within which additional modifications are tracked.
	 * @param indexName
	 *            External upload index name that is to be modified.
	 * @param indexClass
	 *            External upload index class from rawProjectStorageSystem.
	 */
	public ExternalUploadIndexModifier(IStorageSystem rawProjectStorageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			IFactory<IStore, StorageException> tempStoreCreator, String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		this.projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem, storageSystemCacheProvider);
		this.transactionalStorageSystem = new TransactionalStorageSystem(rawProjectStorageSystem,
				storageSystemCacheProvider, tempStoreCreator);
		// Writes through this storage system go to the transactional layer and reach the raw
		// storage only on commit; the standalone cache keeps them out of the project's shared
		// caches.
		this.modificationStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem,
				StorageCacheRegistry.createStandaloneCacheProvider());

		this.indexName = indexName;
		this.indexClass = indexClass;
		// The constructor is the only place that assigns indexName and indexClass, and it does so
		// before these calls because openRawExternalUploadIndex reads both fields.
		inputResultStore = openRawExternalUploadIndex(projectStorageSystem);
		outputResultStore = openRawExternalUploadIndex(modificationStorageSystem);
	}

	/** Commits all changes made to index. */
	private void commitChanges() throws StorageException {
		// Nothing written through the modification storage system is persisted before this call,
		// so an exception earlier in a public method leaves the project storage unchanged.
		transactionalStorageSystem.commit();
	}

	/**
	 * Deletes a list of commit descriptors from the index while respecting their relation to each other in the commit
	 * hierarchy.
	 * 
	 * @param commitsToDelete
	 *            Commits that should be removed from the input result store while keeping remaining parent/child
	 *            relations between commits intact.
	 */
	public void deleteCommits(Set<CommitDescriptor> commitsToDelete) throws StorageException {
		// Commits unknown to the input store are dropped first, so they neither widen the rollback
		// nor appear in the replay filter.
		Set<CommitDescriptor> existingCommitsToDelete = filterNonExistentCommits(commitsToDelete);

		// Despite the name, this map holds every commit to delete per branch; the earliest one is
		// picked below.
		Map<String, List<CommitDescriptor>> earliestTimestampByBranch = existingCommitsToDelete.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		// Fully roll back everything after the first deleted artificial write
		// commits. We split them by branch because branches are rolled back
		// completely independently by the rollback procedure and we don't want
		// to roll back more than is necessary.
		List<CommitDescriptor> firstDeletedCommits = CollectionUtils.map(earliestTimestampByBranch.values(),
				commits -> {
					// Rolling back to one tick before the earliest deleted commit of each branch
					// makes that commit itself fall inside the rolled-back range, so it and
					// everything after it can be rebuilt without it.
					CommitDescriptor commitToDelete = Collections.min(commits);
					// For example, if the earliest deleted commit on a branch has timestamp 1000,
					// the rollback target on that branch is 999.
					return commitToDelete.cloneWithDecrementedTimestamp();
				});

		Map<String, Long> timestampByBranch = rollbackTo(new RollbackRequestedCommitDescriptor(firstDeletedCommits,
				"Internal in " + ExternalUploadIndexModifier.class));

		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				return !existingCommitsToDelete.contains(commit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException {
				CommitDescriptor parent = commit.getFirstParentCommit();
				// The parent walk goes through inputResultStore, not the output store, because
				// deleted commits still exist only there; a chain of several deleted commits is
				// skipped in one loop until a kept parent or the root is reached.
				while (parent != null && existingCommitsToDelete.contains(parent)) {
					parent = HistoryUtils.resolveParentedCommit(inputResultStore, parent).getFirstParentCommit();
				}
				if (parent == null) {
					// If every ancestor was deleted, the replayed commit becomes a root with no
					// parents instead of pointing at a commit that no longer exists.
					return new ParentedCommitDescriptor(commit, Collections.emptyList());
				}
				return new ParentedCommitDescriptor(commit, parent);
			}
		});

		commitChanges();
	}

	/**
	 * Deletes a single commit from the index like {@link #deleteCommits(Set)}.
	 * 
	 * @return whether the commit existed in the input result store (nothing is changed otherwise).
	 */
	public boolean deleteExistingCommit(CommitDescriptor commit) throws StorageException {
		if (filterNonExistentCommits(Collections.singleton(commit)).isEmpty()) {
			return false;
		}
		deleteCommits(Collections.singleton(commit));
		return true;
	}

	private @NonNull Set<CommitDescriptor> filterNonExistentCommits(Set<CommitDescriptor> commits)
			throws StorageException {
		Set<CommitDescriptor> existingCommits = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			if (HistoryUtils.resolveParentedCommit(inputResultStore, commit) != null) {
				existingCommits.add(commit);
			}
		}
		return existingCommits;
	}

	/**
	 * Copies all artificial commits on the initial input result store state that were deleted by a rollback to the
	 * given timestamp to the modification store, unless the replayFilter decides to exclude them.
	 */
	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// An empty map means nothing was rolled back, so there is nothing to replay;
		// prepareForAddition produces this case when the upload is newer than the branch head.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(inputResultStore));
		// Commits are replayed in sorted order so that each parent is copied to the output store
		// before any child that refers to it.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Only commits removed by the rollback are copied back; commits older than the
			// branch's rollback timestamp are still present in the output store and must not be
			// copied twice.
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch)
					&& replayFilter.mayBeReplayed(artificialCommit);
			if (needsReplay) {
				ExternalUploadIndexRepairer.copyCommit(indexName, indexClass,
						replayFilter.adjustParent(artificialCommit), inputResultStore, outputResultStore);
			}
		}
	}

	/**
	 * Rolls back the modification storage system so modified information implied by commit descriptor and all later are
	 * removed.
	 */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				projectStorageSystem);

		StoreRollbackUtils.performRollback(modificationStorageSystem, indexName, projectStorageSystem.getSchema(),
				timestampByBranch);

		// Rich descriptors contribute their scheduling hints rather than themselves, so the later
		// forced rollback targets the individual commits they stand for.
		if (rollbackCommit instanceof RichCommitDescriptor) {
			rollbackCommits.addAll(((RichCommitDescriptor) rollbackCommit).getSchedulingHints());
		} else {
			rollbackCommits.add(rollbackCommit);
		}

		return timestampByBranch;
	}

	/** Returns the raw external upload index of the given storage system. */
	private IStore openRawExternalUploadIndex(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The parameter shadows the field, so the store is opened on whichever storage system is
		// passed in.
		return projectStorageSystem.openStoreChecked(indexName, indexClass, projectStorageSystem, true, null);
	}

	/**
	 * Schedules a forced rollback job for all commits affected by the modifications, if there are any.
	 * 
	 * @return Whether a rollback job was scheduled.
	 */
	public boolean scheduleRollbackIfNeeded(InternalProjectId internalProjectId, IndexLayer indexLayer)
			throws StorageException {
		// Without a recorded rollback the project data is unchanged, so no job is scheduled.
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		CommitDescriptor rollbackCommit;
		// A single commit is scheduled as it is; several are wrapped so that one job covers all of
		// them.
		if (rollbackCommits.size() == 1) {
			rollbackCommit = rollbackCommits.get(0);
		} else {
			rollbackCommit = new RollbackRequestedCommitDescriptor(rollbackCommits,
					"Internal in " + ExternalUploadIndexModifier.class);
		}

		JobDescriptor rollbackJob = new JobDescriptor(internalProjectId,
				indexLayer.resolveToPrimaryPublicProjectId(internalProjectId), ForceRollbackTrigger.class,
				rollbackCommit, "Scheduled due to external analysis data modification.");
		SchedulerCommunicator.scheduleExternalJob(indexLayer, rollbackJob);
		return true;
	}

	/**
	 * Main interface to adjust the external upload index while retaining data integrity. Therefore, it should be called
	 * by whoever wants to add commits to the external upload index.
	 * 
	 * @param uploadCommit
	 *            The uploadCommit that should be added to the external upload index.
	 * @return Information that can be passed to {@link #completeAddition} after data integrity has been restored.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor uploadCommit) throws StorageException {
		CommitDescriptor lastCommit = getLastCommitOnBranch(inputResultStore, uploadCommit.getBranchName());

		Map<String, Long> timestampByBranch = Collections.emptyMap();
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		if (lastCommit == null) {
			findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
		} else if (lastCommit.getTimestamp() < uploadCommit.getTimestamp()) {
			parentCommits.add(lastCommit);
		} else {
			// The upload is not newer than the head, so everything from the upload's timestamp
			// onward is rolled back and replayed later in completeAddition.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			timestampByBranch = rollbackTo(rollbackCommit);

			// The head is read again from the output store, because after the rollback it is the
			// last commit older than the upload.
			lastCommit = getLastCommitOnBranch(outputResultStore, uploadCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit);
			}
		}
		return new AdditionInfo(timestampByBranch, new ParentedCommitDescriptor(uploadCommit, parentCommits));
	}

	public IStore getInputResultStore() {
		return inputResultStore;
	}

	/** Returns the last commit on a given branch. */
	public static CommitDescriptor getLastCommitOnBranch(IStore store, String branchName) throws StorageException {
		// Returns null when the branch has no head in the given store.
		BranchCommitInfo headCommit = BranchCommitInfoBasedBranchingLayerBase.readHeadCommit(branchName, store);
		if (headCommit == null) {
			return null;
		}
		Pair<String, Long> parsed = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(headCommit.getCommitName());
		return new CommitDescriptor(parsed.getFirst(), parsed.getSecond());
	}

	/** Finds the first existing parent commit for the given writeCommit. */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(writeCommit.cloneWithDecrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			List<CommitDescriptor> storedHistory = commitDescriptorIndex
					.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0);
			List<CommitDescriptor> knownCommits = new ArrayList<>(HistoryUtils
					.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(inputResultStore)));

			Set<CommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				// Of the known commits in the stored first-parent history, the newest one becomes
				// the parent. The result is empty when the two histories do not overlap.
				return Optional.of(Collections.max(intersection));
			}
		}
		return Optional.empty();
	}

	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Finalizes the addition started via {@link #prepareForAddition}.
	 */
	public void completeAddition(final AdditionInfo rollbackInformation) throws StorageException {
		replayCommits(rollbackInformation.timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// The write commit is excluded because the caller writes it itself between
				// prepareForAddition and completeAddition.
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();
				// A replayed commit that shared its parent with the new write commit is attached
				// to the write commit instead, which places the write commit between them in the
				// chain.
				if (commitParent != null && commitParent.equals(writeParent)) {
					return new ParentedCommitDescriptor(artificialCommit,
							Collections.singletonList(rollbackInformation.artificialWriteCommit));
				}
				return artificialCommit;
			}
		});

		commitChanges();
	}

	/**
	 * Wrapper class for information additions to the external upload index require to be completed (data integrity
	 * restored).
	 */
	public static final class AdditionInfo {

		/** Branch timestamp information necessary to replay artificial commits. */
		private final Map<String, Long> timestampByBranch;

		/** Artificial write commit that should later be written to the external upload index. */
		private final ParentedCommitDescriptor artificialWriteCommit;

		/** Default private constructor */
		private AdditionInfo(Map<String, Long> timestampByBranch, ParentedCommitDescriptor writeCommit) {
			this.timestampByBranch = timestampByBranch;
			artificialWriteCommit = writeCommit;
		}

		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}
	}

	/** Interface to decide whether a commit should be replayed and optionally adjust its parent. */
	private interface IReplayFilter {

		/** Determines whether a commit may be replayed */
		boolean mayBeReplayed(ParentedCommitDescriptor commit);

		/**
		 * Adjusts the parent of the commit. The {@link #mayBeReplayed(ParentedCommitDescriptor)} decision is made before
		 * the parent is adjusted.
		 */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException;
	}
}
