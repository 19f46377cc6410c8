/*
 * Copies the external analysis results of one commit from an input store into an output store,
 * optionally dropping paths, removing findings of chosen categories and renaming paths. copyCommit
 * reads the commit through a history view fixed at its branch and timestamp, and writes through a
 * RecordingStore that reads the output head and writes at that timestamp. Output paths that are
 * not part of the new path set are removed first; the rest are then copied in chunks of up to
 * 1,000 paths. The commit info is written last, built from the input commit info and the key delta
 * the recording store collected, so the delta covers every removal and write made before it.
 */
package com.melnevo.index.external.tools;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Provides utility methods for working with the {@link ExternalAnalysisResultIndex}. */
@SuppressWarnings("javadoc")
public class ExternalAnalysisResultIndexUtils {

	/**
	 * Canonical class names of result types that may be stored under a changed path;
	 * assertAllExternalDataIsPathMappable subtracts this set from a path's type names, and any
	 * remainder fails the copy.
	 */
	private static final Set<String> EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION = new HashSet<>(
			CollectionUtils.map(Arrays.asList(ExternalAnalysisResultIssues.class,
					ExternalAnalysisResultProbeCoverage.class, ExternalAnalysisResultProcessStepInfo.class,
					ExternalAnalysisResultLineCoverage.class), Class::getCanonicalName));

	/** Schema for {@link ExternalAnalysisResultIndex}. */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Upper bound on paths per batch read and write; for example, 2,500 paths become chunks of
	 * 1,000, 1,000 and 500.
	 */
	private static final int MAX_BATCH_UNIFORM_KEY_COUNT = 1_000;

	/**
	 * Creates a copy of all external analysis results at the given {@linkplain ParentedCommitDescriptor#getTimestamp()
	 * timestamp} of {@linkplain ParentedCommitDescriptor#getBranchName()} from the {@code inputStore} by writing them
	 * into the {@code outputStore}.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(
			ParentedCommitDescriptor commitDescriptor,
			IStore inputStore,
			IStore outputStore) throws StorageException {
		// The transform is the identity, so original and transformed paths are always equal and
		// the path-mapping assertion never runs.
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport(),
				new HashSet<>(), Function.identity());
	}

	/**
	 * Creates a copy of all external analysis results at the given {@linkplain ParentedCommitDescriptor#getTimestamp()
	 * timestamp} of {@linkplain ParentedCommitDescriptor#getBranchName()} from the {@code inputStore}
	 * <ul>
	 * <li>with uniform paths that match the given {@code includeExclude} filter
	 * <li>without any findings of categories given in {@code findingCategoriesToRemove}
	 * <li>after having applied the given {@code pathTransformationFunction} to their uniform path
	 * </ul>
	 * and writes them into the {@code outputStore}.
	 *
	 * @throws AssertionError if the {@code pathTransformationFunction} changes a path whose results contain types
	 *                        other than those in
	 *                        {@link #EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION}.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(
			ParentedCommitDescriptor commitDescriptor,
			IStore inputStore,
			IStore outputStore,
			IncludeExcludeAntPatternSupport includeExclude,
			Set<String> findingCategoriesToRemove,
			Function<String, String> pathTransformationFunction) throws StorageException {
		// The read view is pinned to the commit's branch and timestamp, so later output writes do
		// not change what is read.
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);
		ExternalAnalysisCommitInfo inputCommitInfo = inputIndex.getCommitInfo();

		// Uses full equality with the given descriptor; a mismatch stops the copy before anything
		// is written to the output.
		CCSMAssert.isTrue(inputCommitInfo.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");

		String partition = inputCommitInfo.getPartition();
		// Only paths accepted by includeExclude are copied; the cast selects the Predicate
		// overload of the filter.
		List<String> originalPaths = CollectionUtils.filter(inputIndex.getAllElementPaths(partition),
				(Predicate<String>) includeExclude::isIncluded);
		// transformedPaths matches originalPaths entry by entry, which the chunk pairing and the
		// per-index comparison in storeElementResults rely on.
		List<String> transformedPaths = CollectionUtils.map(originalPaths, pathTransformationFunction);

		// Every write and removal goes through this recording store so that obtainDelta can report
		// the keys changed for this commit.
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);
		// Must run before the chunk copy; it reads the output head and deletes any path not among
		// the transformed paths.
		removeNoLongerExistingElementResults(resultIndex, partition, transformedPaths);

		// Both lists have the same size and are cut at the same bound, so chunk k of each holds
		// the same positions.
		List<List<String>> originalPathChunks = Lists.partition(originalPaths, MAX_BATCH_UNIFORM_KEY_COUNT);
		List<List<String>> transformedPathChunks = Lists.partition(transformedPaths, MAX_BATCH_UNIFORM_KEY_COUNT);
		CollectionUtils.forEachWithException(originalPathChunks, transformedPathChunks,
				(originalPathChunk, transformedPathChunk) -> {
					// One batch read per chunk; its results are indexed in the same order as
					// originalPathChunk.
					List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(partition,
							originalPathChunk);
					storeElementResults(partition, originalPathChunk, transformedPathChunk, elementResults,
							resultIndex, findingCategoriesToRemove);
				});

		// The recorded delta holds partition-prefixed keys; stripping the prefix leaves uniform
		// paths.
		KeyDelta uniformPathDelta = IntegrateImportedAnalysisResultsTrigger
				.stripPartitionPrefix(recordingStore.obtainDelta(), inputCommitInfo.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(inputCommitInfo, uniformPathDelta);
		// Written after all result writes so the stored commit info only appears once the data is
		// complete.
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/** Creates an index on an input store. */
	public static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		// Read-only view at the given branch and timestamp.
		IStore historizedInputStore = HistoryAccessOption
				.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
				.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	private static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore)
			throws StorageException {
		// Reads see the current head of the output store while writes are stamped with the
		// commit's timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());
		// A commit without parents keeps the default parent handling; otherwise only the first
		// parent is set explicitly.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption.createStore(outputStore,
				EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new RecordingStore(historizedOutputStore);
	}

	private static void storeElementResults(String partition, List<String> originalPaths,
			List<String> transformedPaths, List<ExternalAnalysisResults> elementResults,
			ExternalAnalysisResultIndex resultIndex, Set<String> findingCategoriesToRemove) throws StorageException {
		// Results are modified in place before writing, so the lists passed in are changed as
		// well.
		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<>();
		List<String> emptiedPaths = new ArrayList<>();
		for (int i = 0; i < transformedPaths.size(); i++) {
			ExternalAnalysisResults elementResult = elementResults.get(i);
			// Runs before the category filter, so findings that are removed afterwards also have
			// their timestamp changed.
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					ExternalAnalysisResultIndexUtils::removeAnalysisTimestamp);
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					findings -> removeFindingsOfCategory(findings, findingCategoriesToRemove));
			// A findings entry left empty after the category filter is dropped. A path whose
			// results become fully empty is then not written but removed, so it is absent at this
			// commit.
			elementResult.removeIfType(ExternalAnalysisResultFindings.class, findings -> findings.getData().isEmpty());
			// Non-empty results are written under the transformed path; emptied ones are collected
			// for removal.
			if (!elementResult.isEmpty()) {
				// The type check runs only when the path actually changes, so an identity
				// transform accepts every result type.
				if (!originalPaths.get(i).equals(transformedPaths.get(i))) {
					assertAllExternalDataIsPathMappable(elementResult);
				}
				pathToResultValues.add(transformedPaths.get(i), elementResult);
			} else {
				emptiedPaths.add(transformedPaths.get(i));
			}
		}
		// Removes paths whose results became empty, so an older entry for that path is not left in
		// place.
		resultIndex.removeElementResults(partition, emptiedPaths);
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	private static void removeNoLongerExistingElementResults(ExternalAnalysisResultIndex resultIndex, String partition,
			List<String> mappedPaths) throws StorageException {
		// All paths at the output head, minus those about to be written or emptied, are the ones
		// to delete.
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		CollectionUtils.removeAll(pathsToRemove, mappedPaths);
		resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));
	}

	private static void removeFindingsOfCategory(ExternalAnalysisResultFindings findings,
			Set<String> findingCategoriesToRemove) {
		// Matches on exact category names; an empty set removes nothing.
		findings.getData().removeIf(finding -> findingCategoriesToRemove.contains(finding.getCategoryName()));
	}

	private static void assertAllExternalDataIsPathMappable(ExternalAnalysisResults elementResults) {
		// For example, results that hold both issues and findings fail once their path changes,
		// because the findings type is not in the allowed set.
		Set<String> unsupportedResults = CollectionUtils.subtract(elementResults.getCanonicalTypeNames(),
				EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION);
		if (!unsupportedResults.isEmpty()) {
			throw new AssertionError(
					"Store contains external analysis results that don't support path transformation: "
							+ unsupportedResults);
		}
	}

	private static void removeAnalysisTimestamp(
			ExternalAnalysisResultFindings externalAnalysisResult) {
		// sets the same fixed analysis timestamp on all findings
		for (IndexFinding finding : externalAnalysisResult.getData()) {
			// Gives every copied finding the same analysis timestamp, so findings copied from
			// different commits do not differ in this field.
			finding.setAnalysisTimestamp(1);
		}
	}

}
