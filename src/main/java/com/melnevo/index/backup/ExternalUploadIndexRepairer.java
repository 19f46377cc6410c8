package com.melnevo.index.backup;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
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
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Ensures consistency of an {@link ExternalUploadIndexBase}.
 */
public class ExternalUploadIndexRepairer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Goes through all the commits within the branched store and returns a map from
	 * branches to the earliest timestamp of the first inconsistent commit.
	 */
	public static Map<String, Long> validateStore(CompressingStore externalAnalysisResultStore)
			throws StorageException {
		// group all commits per branch

		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(
				externalAnalysisResultStore);

		// go through commits on each branch

		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
		// Only branches with an inconsistency get an entry, so an empty map means the store is
		// consistent.
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch);
		}
		return earliestInconsistentCommitByBranch;
	}

	/**
	 * Checks the consistency of all commits on a single branch. If we encounter a
	 * commit which does not have the correct parent, we store the timestamp of that
	 * commit for the rollback.
	 */
	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commitsOnBranch,
			Map<String, Long> earliestInconsistentCommitsByBranch) {

		// We expect the first parent to be the commit we have iterated up to
		CommitDescriptor expectedFirstParent = null;
		// Sorting puts commits in history order, so the first one found that breaks the chain is
		// the earliest.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);
		if (!orderedCommits.isEmpty()) {
			// The oldest commit's own parent is taken as the baseline, so the oldest commit is
			// never reported itself.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}

		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
				// This timestamp becomes the start of the rollback and of the rewrite in
				// determineCommitsToWrite.
				earliestInconsistentCommitsByBranch.put(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());
				LOGGER.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent "
						+ expectedFirstParent + " but has parent " + actualFirstParent + ".");
				// We stop looking at the commits on the branch at the first inconsistency
				// because we expect everything after it to be wrong on the branch.
				break;
			}
			// From now on, we expect all following commits to have this one as their first
			// parent
			expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		}
	}

	/**
	 * Performs a rollback for all the commits on the branches given by the map
	 * keys. Expects the second argument to be a map of the type returned by
	 * {@link #validateStore(CompressingStore)}, i.e. only containing branches for
	 * which there is a first commit, that does not have the expected parent commit.
	 */
	public static void performRollbackForInconsistentBranches(CompressingStore compressingMergedStore,
			Map<String, Long> inconsistentCommitByBranch) throws StorageException {
		// schedule rollback for all inconsistent branches
		Map<String, Long> rollbackMap = new HashMap<>();
		// Rolls back to one millisecond before the first bad commit, so that commit and all later
		// ones are dropped. Example: a bad commit at 1000 gives a rollback to 999.
		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			rollbackMap.put(entry.getKey(), (entry.getValue() - 1));
		}
		new CommitLayeringBranchingLayer(compressingMergedStore).performRollback(rollbackMap);
	}

	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(IStore externalAnalysisResultStore)
			throws StorageException {
		// Commits are grouped by branch name, with each list keeping the order the extraction
		// returns.
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(externalAnalysisResultStore))
				.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	/**
	 * Merges all commits on the inconsistent subtrees (see `inconsistentCommitsByBranch`) into the database.
	 */
	public static <COMMIT extends Serializable> void merge(Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore, IStorageSystem rawProjectStorageSystem, IndexLayer indexLayer,
			InternalProjectId projectName, boolean projectIsExpectedToExist, String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		// prepare index modifier
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(projectName.toString()), InMemoryStore::new,
				indexName, indexClass);
		// All rewrites go through the modifier's storage system so that each addition can be
		// prepared and completed together.
		SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();

		// TODO Discuss whether we can assume that there is exactly one set of commits to
		// add per branch, (i.e. that the non-abandoned commits could be represented by a
		// linear subsequence of the database commit history)

		CompressingStore outputStore = new CompressingStore(modificationStorageSystem.openStore(indexName));

		// Commits from all affected branches are merged and sorted, so they are written in history
		// order.
		List<ParentedCommitDescriptor> orderedCommitsToWrite = determineCommitsToWrite(
				inconsistentCommitsByBranch, inputStore);

		// go through commits
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			// The modifier assigns a new artificial commit, and the data is written under that
			// commit rather than the original.
			ExternalUploadIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
			ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();
			LOGGER.warn("Rewriting commit " + commit.toStringWithParents() + " to " + rewriteCommit.toStringWithParents());
			// Data is read from the input store at the original commit and written at the
			// rewritten one.
			copyCommit(indexName, indexClass, rewriteCommit, inputStore, outputStore);
			modifier.completeAddition(addition);
		}

		// schedule job if project exists
		if (projectIsExpectedToExist) {
			// A rollback, if scheduled, takes priority; the retriever trigger runs only when no
			// rollback was needed.
			if (!modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, projectName,
						ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
			}
		}
	}

	/** Copies all data that is set on the provided commit.descriptor from input to output store */
	public static <COMMIT extends Serializable> void copyCommit(String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException {
		// Each index name needs a matching copy routine. An index that is not listed fails with an
		// AssertionError.
		switch (indexName) {
		case "external-analysis-results":
			ExternalAnalysisResultIndexUtils.copyCommit(commit, inputStore, outputStore);
			break;
		case "external-architecture-uploads":
		case "finding-blacklist-staging":
        case "element-review-uploads":
            copyGenericCommit(indexClass, commit, inputStore, outputStore);
            break;
        default:
            throw new AssertionError("No commit copy support available for index " + indexName);
		}
	}

    private static <COMMIT extends Serializable> void copyGenericCommit(
            Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
            IStore inputStore, IStore outputStore) throws StorageException {
        // Reads the input as of the commit's timestamp and writes at the same branch and
        // timestamp, which merge sets to the rewritten commit.
        IStore historizedInputStore = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
                .createStore(inputStore, new SchemaEntry<>(indexClass));
        ExternalUploadIndexBase<COMMIT> inputIndex = createIndex(indexClass, historizedInputStore);

        IStore historizedOutputStore = HistoryAccessOption
                .readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
                .createStore(outputStore, new SchemaEntry<>(indexClass));
        ExternalUploadIndexBase<COMMIT> outputIndex = createIndex(indexClass, historizedOutputStore);
        // Generic indexes copy only their commit info; no other data is transferred.
        outputIndex.setCommitInfo(inputIndex.getCommitInfo());
    }

    private static <COMMIT extends Serializable> ExternalUploadIndexBase<COMMIT> createIndex(
            Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, IStore store) throws StorageException {
        ExternalUploadIndexBase<COMMIT> inputIndex;
        try {
            // The index class must have a public constructor taking a single IStore; reflection
            // failures are wrapped as StorageException.
            inputIndex = indexClass.getConstructor(IStore.class).newInstance(store);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new StorageException("Failed to open index: " + e.getMessage(), e);
        }
        return inputIndex;
    }

	/**
	 * Loads the (possibly inconsistent) commits of the input store and returns only those that need to be rewritten,
	 * i.e. the commits on inconsistent branches starting at the first inconsistent commit.
	 */
	private static List<ParentedCommitDescriptor> determineCommitsToWrite(
            Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore) throws StorageException {
        Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);
        return commitsByBranchName.entrySet()
                .stream()
                .flatMap(entry -> {
                    String branchName = entry.getKey();
                    if (inconsistentCommitsByBranch.containsKey(branchName)) {
                        long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
                        return entry.getValue()
                                .stream()
                                .filter(commit -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
                    }
                    return Stream.empty();
                })
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
}
