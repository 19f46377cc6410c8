package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;

/**
 * Takes an existing {@link ExternalAnalysisResultIndex} backup and removes results and commits according to command
 * line options.
 */
public class ExternalAnalysisResultsBackupMinimizer extends StoreModifierBase {

	/**
	 * Same schema as the one used by ExternalAnalysisResultIndexUtils, so reads here see the same
	 * index layout.
	 */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** Commits with any of these timestamps are removed. */
	private final Set<Long> ignoredTimestamps = new HashSet<>();

	/** Commits for any of these partitions are removed. */
	private final Set<String> ignoredPartitions = new HashSet<>();

	/** If a branch does not match any of these ANT patterns it will be ignored. */
	private final IncludeExcludeAntPatternSupport includeExcludeBranches = new IncludeExcludeAntPatternSupport();

	/** Finding categories whose findings are removed. */
	private final Set<String> categories = new HashSet<>();

	/** If commits with no results should be deleted. */
	private boolean deleteEmtpyResults = false;

	/**
	 * If a path does not match any of these include/exclude patterns, the data reported for that path is ignored.
	 */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

	/** Ignores all commits before the given UTC timestamp. */
	private long startTimestamp = 0;

	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch)
			throws StorageException {
		// Without any include pattern every branch would be left out, so a catch-all pattern is
		// added when none was given.
		if (includeExcludeBranches.getIncludePatterns().isEmpty()) {
			includeExcludeBranches.addIncludePattern("**");
		}

		int totalBranchCount = commitsByBranch.size();
		int currentBranchIndex = 0;
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			currentBranchIndex += 1;
			String branch = entry.getKey();
			if (!includeExcludeBranches.isIncluded(branch)) {
				printInfo("    Skipping ignored branch: %s %d of %d%n".formatted(branch, currentBranchIndex,
						totalBranchCount));
				continue;
			}

			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				printInfo("  Commit %d of %d (branch: %s %d of %d)%n".formatted(++count, commits.size(), branch,
						currentBranchIndex, totalBranchCount));
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp()).createStore(inputStore,
								EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));

				ExternalAnalysisCommitInfo commit = index.getCommitInfo();

				// This check runs before the commit filter, so empty commits are dropped even when
				// they would otherwise be included.
				if (deleteEmtpyResults) {
					String partition = commit.getPartition();
					List<String> results = index.getAllElementPaths(partition);
					if (results.isEmpty()) {
						printInfo("    Removing empty data: " + commit.getCommit());
						continue;
					}
				}

				if (!isIncluded(commit)) {
					printInfo("    Removing data for ignored commit: " + commit.getCommit());
					continue;
				}

				// Removed commits can leave a parent reference pointing at a commit that was never
				// written. The parent is therefore rewired to the last commit that was actually
				// copied.
				commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

				printlnCommit("in:  ", commit);
				// This only advances for commits that reach the copy step, so skipped commits are
				// never used as parents.
				lastAddedCommitDescriptor = commitDescriptor;
				// No path transformation is applied here, so the path-mappability check in
				// copyCommit never fires.
				printlnCommit("out: ", ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore,
						outputStore, includeExclude, categories, Function.identity()));
			}
		}

	}

	/**
	 * Main method for invoking the minimizer as standalone tool for some {@link CompressingStore} input and output.
	 * Initializes the logger and calls {@code execute}.
	 */
	public static void main(String[] args) {
		LoggingUtils.initLogger();

		execute(ExternalAnalysisResultsBackupMinimizer::new, args);
	}

	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}

		long timestamp = commit.getTimestamp();

		// Both bounds are inclusive. Commits whose timestamp is in ignoredTimestamps are excluded
		// even when they fall inside the range.
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	/** Sets the start timestamp. */
	@Option(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// A value of 0 means unset, so a start timestamp of 0 cannot be told apart from no option
		// and does not block a second call.
		exitIfFalse(startTimestamp == 0, "May only set start timestamp once!");
		startTimestamp = timestamp;
	}

	/** Adds a timestamp to be ignored. */
	@Option(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		ignoredTimestamps.add(timestamp);
	}

	/** Adds a branch ANT pattern. */
	@Option(longName = "branch-include", description = "Adds a branch include ANT pattern.")
	public void addBranchIncludeAntPattern(String branch) {
		includeExcludeBranches.addIncludePattern(branch);
	}

	/** Adds a branch ANT pattern. */
	@Option(shortName = 'b', longName = "branch-exclude", description = "Adds a branch exclude ANT pattern.")
	public void addBranchExcludeAntPattern(String branch) {
		includeExcludeBranches.addExcludePattern(branch);
	}

	/** Adds a partition to be ignored. */
	@Option(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}

	/** Adds an include ANT pattern. */
	@Option(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		includeExclude.addIncludePattern(pattern);
	}

	/** Adds an exclude ANT pattern. */
	@Option(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		includeExclude.addExcludePattern(pattern);
	}

	/** Adds a category for which to remove findings, e.g., FxCop. */
	@Option(shortName = 'r', longName = "remove", description = "Adds a category for which to remove findings, e.g., FxCop.")
	public void addCategory(String category) {
		categories.add(category);
	}

	/** Delete empty results */
	@Option(shortName = 'd', longName = "delete", description = "Delete empty results")
	public void deleteEmptyResults() {
		deleteEmtpyResults = true;
	}
}
