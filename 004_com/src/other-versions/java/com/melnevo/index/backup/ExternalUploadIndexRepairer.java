package com.melnevo.index.backup;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.ExternalUploadIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class provides functionality to repair inconsistent external upload indices by replacing inconsistent commits
 * with correct copies built from a good backup.
 *
 * It should work as follows:
 * <ol>
 *   <li>Find all inconsistencies on inconsistent index</li>
 *   <li>Restore inconsistent index to valid state before earliest inconsistent commit for each branch using a rollback</li>
 *   <li>Merge good backup and rolled-back inconsistent index store</li>
 *   <li>Trigger rebuild of change sets and id maps</li>
 * </ol>
 */
public class ExternalUploadIndexRepairer {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * validates store for inconsistencies. Returns a {@link Map} <code>branch -> earliest inconsistent commit</code>
	 */
	public static Map<String, Long> validateStore(
			CompressingStore externalAnalysisResultStore
	) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(
				externalAnalysisResultStore);
		// Branches without an inconsistency get no entry, so an empty result means the store
		// passed validation.
		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch);
		}
		return earliestInconsistentCommitByBranch;
	}

	/** Validates commits on a specific branch. If inconsistencies are found, logs and adds them to the map. */
	private static void validateCommitsOnBranch(
			List<ParentedCommitDescriptor> commitsOnBranch, Map<String, Long> earliestInconsistentCommitsByBranch
	) {
		CommitDescriptor expectedFirstParent = null;
		// Commits are put in their natural sort order first, so each commit is checked against the
		// one listed just before it.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);
		if (!orderedCommits.isEmpty()) {
			// The first commit has no predecessor on the branch, so whatever parent it names is
			// taken as correct; only later links get checked.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}
		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			// A commit is consistent only if its first parent is exactly the previous commit on
			// the same branch, matched by branch name and timestamp.
			if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
				earliestInconsistentCommitsByBranch.put(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());
				LOGGER.warn("Found inconsistency for commit " +
						commitDescriptor + ". Should have parent " +
						expectedFirstParent + " but has parent " + actualFirstParent + ".");
				// Only the earliest break matters, because the rollback and the rewrite both start
				// from it, so the rest of the branch is not scanned.
				break;
			}
			// The parent expected for the next commit is rebuilt from branch and timestamp alone,
			// so any parents of this commit play no part in the comparison.
			expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(),
					commitDescriptor.getTimestamp());
		}
	}

	/** Performs a rollback on the passed {@link CompressingStore} for each of the branches in the passed {@link Map} to
	 * the commit before the earliest inconsistent commit for that given branch. */
	public static void performRollbackForInconsistentBranches(
			CompressingStore compressingMergedStore, Map<String, Long> inconsistentCommitByBranch
	) throws StorageException {
		Map<String, Long> rollbackMap = new HashMap<>();
		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			// The rollback target is one below the inconsistent timestamp. For example, an
			// inconsistency at 1000 rolls back to 999, so commit 1000 itself is removed and
			// everything before it is kept.
			rollbackMap.put(entry.getKey(), entry.getValue() - 1);
		}
		new CommitLayeringBranchingLayer(compressingMergedStore).performRollback(rollbackMap);
	}

	/** Extracts a mapping of branches to commits from given {@link IStore}.*/
	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(
			IStore store) throws StorageException {
		// Commits are read from the raw branched layer and grouped by branch name; a branch with
		// no commits does not appear at all.
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(store))
				.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	/** Merges the passed *inputStore* and *inconsistentCommitsByBranch* into the store, which is retrieved using a
	 * {@link ExternalUploadIndexModifier}. After that, if the project is expected to exist, a rollback or an update
	 * trigger is scheduled. */
	public static <COMMIT extends Serializable> void merge(
			Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore,
			IStorageSystem rawProjectStorageSystem, IndexLayer indexLayer, InternalProjectId projectName,
			boolean projectIsExpectedToExist, String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass
	) throws StorageException {
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(projectName.toString()),
				InMemoryStore::new, indexName, indexClass
		);
		SchemaAwareStorageSystem modificationStorageSystem =
				modifier.getModificationStorageSystem();
		CompressingStore outputStore = new CompressingStore(modificationStorageSystem.openStore(indexName));
		// Commits come back sorted across all branches, so they are rewritten in global order and
		// never just branch by branch.
		List<ParentedCommitDescriptor> orderedCommitsToWrite = determineCommitsToWrite(
				inconsistentCommitsByBranch, inputStore);
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			ExternalUploadIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
			// The data is written under the artificial commit chosen by the modifier, not under
			// the original commit, so that parent links fit the rolled-back index.
			ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();
			LOGGER.warn("Rewriting commit " + commit.toStringWithParents() + " to " + rewriteCommit.toStringWithParents());
			ExternalUploadIndexUtils.copyCommit(indexName, indexClass, rewriteCommit, inputStore, outputStore);
			// Each addition is completed before the next one is prepared, so every following
			// commit sees the one before it.
			modifier.completeAddition(addition);
		}
		// An update trigger is scheduled only when the modifier did not already schedule a
		// rollback, so the project is never given both.
		if (projectIsExpectedToExist && !modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, projectName,
					ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
		}
	}

	/** Returns the sorted commits of the input store at or after the earliest inconsistent commit of their branch. */
	private static List<ParentedCommitDescriptor> determineCommitsToWrite(
			Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore
	) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);
		return commitsByBranchName.entrySet().stream().
				flatMap(entry -> {
					String branchName = entry.getKey();
					if (inconsistentCommitsByBranch.containsKey(branchName)) {
						long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
						return entry.getValue().stream()
								.filter(commit -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
					}
					return Stream.empty();
				}).distinct().sorted()
				.collect(Collectors.toList());
	}
}
