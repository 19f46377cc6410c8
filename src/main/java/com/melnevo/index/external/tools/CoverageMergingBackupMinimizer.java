package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Merges line coverage commits of external analysis results into one commit. This tool merges line coverage commits if
 * the data belongs to the same partition and the commits are within 100 milliseconds to each other.
 */
public class CoverageMergingBackupMinimizer extends StoreModifierBase {

	/** The schema for external analysis result indexes */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** Amount of commits in the input index */
	private int count = 0;

	/** Amount of commits in the output index */
	private int mergedCount = 0;

	/** The last commit written to output index. Might be null when no commit is written yet */
	private ParentedCommitDescriptor lastWrittenCommit = null;

	/** Might be null when no commit is processed yet */
	private LineCoverageMerger merger = null;

	/** Entry point for this tool. */
	public static void main(String[] args) {
		// Logging must be set up before execute runs the store modification.
		LoggingUtils.initLogger();

		execute(CoverageMergingBackupMinimizer::new, args);
	}

	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore, Map<String,
			List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		System.out.println("Reading commits...");
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			String branch = entry.getKey();
			List<ParentedCommitDescriptor> commits = entry.getValue();
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				// count keeps growing across branches while commits.size() is per branch, so on
				// later branches the first number can exceed the second.
				System.out.println("  Commit " + ++count + " of " + commits.size() + " (branch: " + branch + ")");
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
				processCoverageCommit(outputStore, commitDescriptor, index);
			}
			// Whatever merge is still pending at the end of a branch is flushed, so a merge never
			// spans two branches.
			if (merger != null) {
				writeMergeToIndex(outputStore);
				// The merge has been written, so the next branch starts with a fresh merger
				merger = null;
			}
			System.out.println();
			// This line runs once per branch, but both numbers are running totals over all
			// branches processed so far.
			System.out.println("Before: " + count + " commits. After: " + mergedCount + " commits.");
		}
	}

	/** Process a commit containing coverage. */
	private void processCoverageCommit(CompressingStore outputStore, ParentedCommitDescriptor commitDescriptor,
									   ExternalAnalysisResultIndex index) throws StorageException {

		ExternalAnalysisCommitInfo commit = index.getCommitInfo();
		String partition = commit.getPartition();

		List<String> paths = index.getAllElementPaths(partition);
		List<ExternalAnalysisResults> results = index.getAnalysisResults(partition,
				paths);

		// First commit that just gets saved.
		if (merger == null) {
			// The first commit only starts a merge; nothing is written until a commit that cannot
			// be merged arrives or the branch ends.
			merger = new LineCoverageMerger(commitDescriptor, paths, results, partition, commit);
			printlnCommit("in:  ", commit);
			return;
		}

		// Add new coverage to last commit OR write finished to index and start a new commit
		if (merger.shouldBeMerged(commitDescriptor, partition)) {
			merger.merge(commitDescriptor, paths, results);
			printlnCommit("merge:  ", commit);
		} else {
			// The finished merge is written before the new merger replaces it, which keeps output
			// commits in input order.
			writeMergeToIndex(outputStore);
			merger = new LineCoverageMerger(commitDescriptor, paths, results, partition, commit);
			printlnCommit("in:  ", commit);
		}
	}

	/**
	 * Wraps the process of writing the merged index to the index. This includes incrementing {@link #mergedCount} and
	 * printing the number of merged commits.
	 */
	private void writeMergeToIndex(CompressingStore outputStore) throws StorageException {
		// Each written commit is returned and passed to the next write, which chains output
		// commits through their parents.
		lastWrittenCommit = merger.writeToIndex(outputStore, lastWrittenCommit);
		mergedCount++;
		System.out.println("    merged " + merger.getNumberOfMergedCommits() + " commits");
	}

	/** This class is responsible for merging another commit in and writing to a new index. */
	private static class LineCoverageMerger {

		/** If two commits are within this number of milliseconds to each other they get merged. */
		private static final int MERGE_THRESHOLD_MILLISECONDS = 100;

		/**
		 * The initial commit for this merge. Might be outdated if commits where added through
		 * {@link #merge(ParentedCommitDescriptor, List, List)}.
		 */
		private final ParentedCommitDescriptor initialCommit;

		/** Last merged commit descriptor. */
		private ParentedCommitDescriptor latestMergedCommit;

		/** Partition of the merged commits. */
		private final String partition;

		/**
		 * The commit info of the initial commit.
		 */
		private final ExternalAnalysisCommitInfo commitInfo;

		/** The coverage that will be written to the out index. */
		private final Map<String, ExternalAnalysisResultLineCoverage> mergedResultsByPath = new HashMap<>();

		/** The number of commits that are merged in this merge. */
		private int numberOfMergedCommits = 1;

		/**
		 * paths and results are parallel lists, paired by index.
		 */
		private LineCoverageMerger(ParentedCommitDescriptor initialCommit, List<String> paths,
								   List<ExternalAnalysisResults> results, String partition,
								   ExternalAnalysisCommitInfo commitInfo) {
			this.initialCommit = initialCommit;
			this.latestMergedCommit = initialCommit;
			this.partition = partition;
			this.commitInfo = commitInfo;

			addLineCoverage(paths, results);
		}

		public boolean shouldBeMerged(ParentedCommitDescriptor subsequentCommit, String partition) {
			// A different partition never merges, however close the timestamps are.
			if (!partition.equals(this.partition)) {
				return false;
			}

			// The difference is signed, so a commit with an earlier timestamp also counts as
			// within the threshold.
			return subsequentCommit.getTimestamp() - latestMergedCommit.getTimestamp() <= MERGE_THRESHOLD_MILLISECONDS;
		}

		public void merge(ParentedCommitDescriptor subsequentCommit, List<String> paths,
						  List<ExternalAnalysisResults> results) {
			addLineCoverage(paths, results);
			latestMergedCommit = subsequentCommit;
			numberOfMergedCommits++;
		}

		public int getNumberOfMergedCommits() {
			return numberOfMergedCommits;
		}

		/**
		 * Convert merged results to a pair list in order to write them to the store. This might copy a large amount of
		 * data, so this should be used only to write the coverage to store
		 */
		private PairList<String, ExternalAnalysisResults> createMergedResults() {
			PairList<String, ExternalAnalysisResults> results = new PairList<>();
			for (String path : mergedResultsByPath.keySet()) {
				results.add(path, new ExternalAnalysisResults(mergedResultsByPath.get(path)));
			}
			return results;
		}

		/**
		 * Write partition and coverage to index.
		 *
		 * @param outputStore        the store to write into
		 * @param lastWrittenCommit  the previous commit for which a corresponding output commit has been written, or
		 *                           {@code null} if no commit has been written so far
		 * @return the newly written commit descriptor (which needs to be passed for writing subsequent commits)
		 */
		public ParentedCommitDescriptor writeToIndex(CompressingStore outputStore,
													 ParentedCommitDescriptor lastWrittenCommit)
				throws StorageException {
			// The output commit takes the initial commit's identity with its parent relinked to
			// the previous output commit. Later merged commits produce no output commit of their
			// own.
			ParentedCommitDescriptor writeCommit = StoreModifierBase.fixParentCommits(lastWrittenCommit, initialCommit);

			PairList<String, ExternalAnalysisResults> mergedResults = createMergedResults();

			RecordingStore recordingStore = ExternalAnalysisResultIndexUtils.createRecordingOutputStore(writeCommit,
					outputStore);
			ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

			// Paths that the output index already has in this partition but the merge lacks are
			// removed, so the written commit holds exactly the merged coverage.
			Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
			pathsToRemove.removeAll(mergedResults.getFirstList());
			resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));

			ExternalAnalysisResultIndexUtils.storeElementResults(partition, mergedResults.getFirstList(),
					mergedResults.getFirstList(), mergedResults.getSecondList(), resultIndex,
					Collections.emptySet());
			// The commit info written is the initial commit's, so partition and metadata come from
			// the first commit in the group.
			StoreModifierBase.printlnCommit("out: ", ExternalAnalysisResultIndexUtils.writeCommit(commitInfo, recordingStore, resultIndex));

			return writeCommit;
		}

		/** Add line coverage to the merged coverage. */
		private void addLineCoverage(List<String> paths, List<ExternalAnalysisResults> results) {
			// Iteration is over results, so paths must have at least as many entries; at index i a
			// path belongs to results.get(i).
			for (int i = 0; i < results.size(); i++) {
				ExternalAnalysisResults resultList = results.get(i);
				String path = paths.get(i);
				List<ExternalAnalysisResultLineCoverage> coverageList = resultList
						.getByType(ExternalAnalysisResultLineCoverage.class);

				for (ExternalAnalysisResultLineCoverage coverage : coverageList) {
					// Repeated coverage for one path, within a commit or across commits, is
					// combined with mergeCoverage instead of replaced.
					mergedResultsByPath.merge(path, coverage, ExternalAnalysisResultLineCoverage::mergeCoverage);
				}
			}
		}
	}
}
