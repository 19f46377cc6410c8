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

/** Utility methods for copying external result index stores. */
public class ExternalAnalysisResultIndexUtils {

	/**
	 * The set of {@link ExternalAnalysisResults} classes that support path
	 * mapping.
	 */
	private static final Set<String> PATH_MAPPABLE_EXTERNAL_ANALYSIS_RESULTS_CLASSES = new HashSet<>(
			CollectionUtils.map(
					Arrays.asList(ExternalAnalysisResultIssues.class, ExternalAnalysisResultProbeCoverage.class,
							ExternalAnalysisResultProcessStepInfo.class, ExternalAnalysisResultLineCoverage.class),
					Class::getCanonicalName));

	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Maximum number of keys that are supplied to
	 * {@link ExternalAnalysisResultIndex#getAnalysisResults(String, List)} at
	 * once.
	 */
	private static final int MAX_BATCH_UNIFORM_KEY_COUNT = 1000;

	/**
	 * Uses {@code inputStore} to retrieve all required information from for
	 * creating a new commit on {@code commitDescriptor} in {@code outputStore}.
	 * The new store including the commit is returned.
	 * 
	 * @see #copyCommit(ParentedCommitDescriptor, IStore, IStore,
	 *      IncludeExcludeAntPatternSupport, Set, Function)
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException {
		// The default include/exclude support is used, and no categories are removed.
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport(),
				new HashSet<>(), Function.identity());
	}

	/**
	 * Simplified version of
	 * {@link #copyCommit(ParentedCommitDescriptor, IStore, IStore, IncludeExcludeAntPatternSupport, Set, Function)}
	 * without path mapping function.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore, IncludeExcludeAntPatternSupport includeExclude,
			Set<String> findingCategoriesToRemove) throws StorageException {
		return copyCommit(commitDescriptor, inputStore, outputStore, includeExclude, findingCategoriesToRemove,
				Function.identity());
	}

	/**
	 * Copies the content from using {@code inputStore} to {@code outputStore}
	 * for {@code commitDescriptor} and renames element paths (e.g. for rename
	 * operations) using path mapping function {@code pathMappingFunction}.
	 * <p>
	 * If {@code findingCategoriesToRemove} is not empty all findings with the
	 * listed category names will be removed for each of the elements. If after
	 * this cleanup the elements no longer have any findings the element will not
	 * be stored in the resulting output store.
	 * <p>
	 * Note that this does a complete copy of the latest store state, even for the
	 * element paths that already exist in the store and are part of the copy
	 * operation. That means everything gets copied to/overwritten again which
	 * might be slow.
	 * 
	 * @param outputStore
	 *            must contain all commits of the original store except
	 *            {@code commitDescriptor}.
	 * @see #copyCommit(ParentedCommitDescriptor, IStore, IStore,
	 *      IncludeExcludeAntPatternSupport, Set)
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore, IncludeExcludeAntPatternSupport includeExclude,
			Set<String> findingCategoriesToRemove, Function<String, String> pathMappingFunction)
			throws StorageException {
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);

		ExternalAnalysisCommitInfo commit = inputIndex.getCommitInfo();
		// The input index is read by branch and timestamp only. This check makes sure the commit
		// info found at that point belongs to exactly this commit and not to an earlier one on the
		// branch.
		CCSMAssert.isTrue(commit.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");
		String partition = commit.getPartition();

		List<String> originalPaths = CollectionUtils.filter(inputIndex.getAllElementPaths(partition),
				includeExclude::isIncluded);
		// The mapped list stays index-aligned with originalPaths. Two originals that map to the
		// same path both write to it, and the later chunk entry wins.
		List<String> mappedPaths = CollectionUtils.map(originalPaths, pathMappingFunction);
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);
		// Stale paths are deleted before any results are written. A path present in the output but
		// absent from the mapped paths would otherwise survive from the parent state, because
		// results are only ever added below.
		removeNoLongerExistingElementResults(resultIndex, partition, mappedPaths);

		// Both lists are partitioned with the same chunk size, so chunk k of each covers the same
		// indices and the original and mapped path at a position stay paired. With 2500 paths this
		// gives three chunk pairs of 1000, 1000 and 500 keys.
		List<List<String>> originalPathChunks = Lists.partition(originalPaths, MAX_BATCH_UNIFORM_KEY_COUNT);
		List<List<String>> mappedPathChunks = Lists.partition(mappedPaths, MAX_BATCH_UNIFORM_KEY_COUNT);

		CollectionUtils.forEachWithException(originalPathChunks, mappedPathChunks,
				(List<String> originalPathChunk, List<String> mappedPathChunk) -> {
					List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(partition,
							originalPathChunk);
					storeElementResults(partition, originalPathChunk, mappedPathChunk, elementResults, resultIndex,
							findingCategoriesToRemove);
				});

		// The commit info is written last, so the recorded delta holds only the element changes
		// made above and not the commit info entry itself.
		return writeCommit(commit, recordingStore, resultIndex);
	}

	/**
	 * Creates an index on the input store that reads the state at the given
	 * commit.
	 */
	public static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp()).createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	/**
	 * Creates a recording store on the output store with the given descriptor
	 * prepared so that all changes on it can be read and rolled back.
	 */
	public static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore) throws StorageException {

		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// Only the first parent is passed on. For merge commits, further parents are not used as a
		// history base for the output store.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(),
					parentCommit.getTimestamp());
		}

		IStore historizedOutputStore = historyAccessOption.createStore(outputStore,
				EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);

		return new RecordingStore(historizedOutputStore);
	}

	/**
	 * Writes {@code elementResults} to {@code resultIndex} including
	 * path-mapping to {@code mappedPaths} .
	 */
	public static void storeElementResults(String partition, List<String> originalPaths, List<String> mappedPaths,
			List<ExternalAnalysisResults> elementResults, ExternalAnalysisResultIndex resultIndex,
			Set<String> findingCategoriesToRemove) throws StorageException {
		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<>();
		List<String> emptiedPaths = new ArrayList<>();
		for (int i = 0; i < mappedPaths.size(); i++) {
			// Relies on getAnalysisResults returning one result per requested path, in request
			// order, because entries are matched by index i.
			ExternalAnalysisResults elementResult = elementResults.get(i);

			// Normalizes the analysis timestamps of all findings
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					ExternalAnalysisResultIndexUtils::removeAnalysisTimestamp);

			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					(findings) -> removeFindingsOfCategory(findings, findingCategoriesToRemove));
			// Runs after category removal, so a findings result emptied by removal is dropped. If
			// nothing else remains, the element is skipped entirely and not stored.
			elementResult.removeIfType(ExternalAnalysisResultFindings.class, findings -> findings.getData().isEmpty());
			if (!elementResult.isEmpty()) {
				// Only renamed elements must hold path-mappable types. Unchanged paths may hold
				// any result type.
				if (!originalPaths.get(i).equals(mappedPaths.get(i))) {
					assertAllExternalDataIsPathMappable(elementResult);
				}
				pathToResultValues.add(mappedPaths.get(i), elementResult);
			} else {
				emptiedPaths.add(mappedPaths.get(i));
			}
		}

		resultIndex.removeElementResults(partition, emptiedPaths);
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	/**
	 * Removes all element results from the index that no longer exist in the new
	 * version of the index.
	 */
	private static void removeNoLongerExistingElementResults(ExternalAnalysisResultIndex resultIndex, String partition,
			List<String> mappedPaths) throws StorageException {
		// Reads through the recording store, which reads the head of the output branch, so these
		// are the paths the output holds before this commit.
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		CollectionUtils.removeAll(pathsToRemove, mappedPaths);
		resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));
	}

	/** Removes all findings of the given {@code findingCategoriesToRemove}. */
	private static void removeFindingsOfCategory(ExternalAnalysisResultFindings findings,
			Set<String> findingCategoriesToRemove) {
		findings.getData().removeIf(finding -> findingCategoriesToRemove.contains(finding.getCategoryName()));
	}

	/** Asserts that all external analysis results can be path-mapped. */
	private static void assertAllExternalDataIsPathMappable(ExternalAnalysisResults elementResults) {
		// The result lists any type name outside the allowed set. One unsupported type is enough
		// to abort the whole copy with an AssertionError.
		Set<String> unsupportedResults = CollectionUtils.subtract(elementResults.getCanonicalTypeNames(),
				PATH_MAPPABLE_EXTERNAL_ANALYSIS_RESULTS_CLASSES);
		if (!unsupportedResults.isEmpty()) {
			throw new AssertionError("Store contains external analysis results that don't support path mapping yet: "
					+ unsupportedResults);
		}
	}

	/** Writes the commit info including the delta. */
	public static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex) throws StorageException {
		// The partition prefix is stripped from the recorded keys before the delta is stored in
		// the commit info.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
				commit.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/** Resets the analysis timestamp of all findings to a fixed value. */
	private static void removeAnalysisTimestamp(ExternalAnalysisResultFindings externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getData()) {
			// A fixed timestamp makes findings from different runs compare equal. The value 1 has
			// no meaning beyond being constant.
			finding.setAnalysisTimestamp(1L);
		}
	}
}
