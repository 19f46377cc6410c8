package com.melnevo.index.repository.git.labeling;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.eclipse.jgit.lib.Ref;

/** Heuristic to prioritize branch names */
public class GitBranchPrioritizer {
	private static final Logger LOGGER = LogManager.getLogger();
	/** Patterns matching branch names which are prioritized for labeling. */
	private final PatternList branchPrioritizationPattern = new PatternList();

	public GitBranchPrioritizer(String defaultBranch, PatternList patterns) {
		// The default branch is quoted so it matches only literally, and it is added first so it
		// always gets the highest importance.
		this.branchPrioritizationPattern.add(Pattern.compile(Pattern.quote(defaultBranch)));
		this.branchPrioritizationPattern.addAll(patterns);
	}

	/** Precompute information for heuristics */
	public BranchNameSuggestions createSuggestions(SetMap<CommitGraphNode, String> branchNamesForNode,
			List<Ref> branchHeadRefs, CounterSet<String> branchNameFrequencies) {
		LOGGER.debug("Branch name frequencies:\n\n{}", branchNameFrequencies);

		return new BranchNameSuggestions(branchNamesForNode, branchHeadRefs, branchNameFrequencies);
	}

	/** @return true if the given branch name is prioritized */
	public boolean isPrioritizedBranch(String branchName) {
		return branchPrioritizationPattern.matchesAny(branchName);
	}

	/**
	 * Knows heuristics and all derived data to be able to label a commit node with branch names.
	 */
	public class BranchNameSuggestions {

		private final SetMap<CommitGraphNode, String> possibleBranchNamesByNode;
		private final UnmodifiableList<Ref> branchHeadRefs;
		private final CounterSet<String> branchNameFrequency;
		private final Map<String, Integer> importanceByBranch = new HashMap<>();

		private BranchNameSuggestions(SetMap<CommitGraphNode, String> possibleBranchNamesByNode,
				List<Ref> branchHeadRefs, CounterSet<String> branchNameFrequency) {
			this.possibleBranchNamesByNode = possibleBranchNamesByNode;
			this.branchNameFrequency = branchNameFrequency;
			this.branchHeadRefs = CollectionUtils.asUnmodifiable(getSortedBranchRefs(branchHeadRefs));
		}

		@Nonnull
		private List<Ref> getSortedBranchRefs(List<Ref> includedBranchHeadRefs) {
			// Refs are ordered by their derived branch name with no same-importance tiebreak, so
			// head refs come out most important first.
			return CollectionUtils
					.sort(includedBranchHeadRefs,
							Comparator.comparing(PathBuildingBranchLabeler::determineBranchName,
									createBranchPriorityComparator(null)));
		}

		/**
		 * Creates a branch comparator that orders branches from high relevance to low relevance based on configured
		 * branch importance patterns, weak heuristics and branch name
		 */
		public Comparator<String> createBranchPriorityComparator(@Nullable Comparator<String> sameImportanceComparator) {
			// Importance is negated so that more important branches sort first. Ties fall back to
			// the optional comparator, then to higher frequency, then to the name itself, so the
			// order is total and deterministic.
			Comparator<String> comparator = Comparator.comparingInt(branch -> -getImportance(branch));
			if (sameImportanceComparator != null) {
				comparator = comparator.thenComparing(sameImportanceComparator);
			}
			return comparator.thenComparingInt(branch -> -getFrequency(branch))
					.thenComparing(Function.identity());
		}

		/**
		 * Returns the set of all branch names that are possible for the given node.
		 */
		public Set<String> getPossibleBranchNames(CommitGraphNode node) {
			return possibleBranchNamesByNode.getCollectionOrEmpty(node);
		}

		/**
		 * Replaces all possible branch names of the given node with the given branch name.
		 */
		public void fixPossibleBranchName(CommitGraphNode node, String branchName) {
			possibleBranchNamesByNode.removeCollection(node);
			possibleBranchNamesByNode.add(node, branchName);
		}

		/**
		 * Returns the branch names, including their possible head nodes.
		 */
		public SetMap<String, CommitGraphNode> getBranchesToPossibleNodes() {
			// Builds a fresh inverted map on every call rather than a cached one.
			return possibleBranchNamesByNode.invert();
		}

		/** @return the global frequency for a given branch name */
		@VisibleForTesting
		int getFrequency(String branchName) {
			return branchNameFrequency.getValue(branchName);
		}

		/**
		 * @return how important a branch is. Higher numbers mean more important; 0 means no prioritization pattern
		 * matched.
		 */
		@VisibleForTesting
		int getImportance(String branchName) {
			// Cached per branch name, since the comparator calls this repeatedly while sorting and
			// every call would otherwise scan all patterns.
			return importanceByBranch.computeIfAbsent(branchName, this::determineBranchPriority);
		}

		/**
		 * Determines the priority of a branch as an integer. The higher the integer, the more important the branch
		 * name. Configured branch importance patterns dominate weaker heuristics. Among patterns, the order of
		 * occurrence is used to determine order. That means a pattern of a higher priority must be moved towards the
		 * top.
		 */
		private int determineBranchPriority(String branchName) {
			// With n configured patterns (the default branch pattern included), the first pattern
			// scores n+1 and each later one one less, so the last scores 2 and a non-matching name
			// scores 0. For example, with three patterns the scores are 4, 3 and 2.
			int priority = branchPrioritizationPattern.size() + 1;
			for (Pattern priorityPattern : branchPrioritizationPattern) {
				if (priorityPattern.matcher(branchName).matches()) {
					LOGGER.debug("Increasing frequency for branch {} due to matching pattern {}", branchName,
							priorityPattern.toString());
					return priority;
				}
				priority--;
			}
			// Zero ranks below every matching pattern, since matches score at least 2.
			return 0;
		}

		/**
		 * Checks if branchNameToTest is at least as important as referenceBranchName.
		 */
		private boolean hasEqualOrHigherImportance(String branchNameToTest, String referenceBranchName) {
			return getImportance(branchNameToTest) >= getImportance(referenceBranchName);
		}

		/**
		 * Checks if branchNameToTest is more important than referenceBranchName.
		 */
		public boolean hasHigherImportance(String branchNameToTest, @Nullable String referenceBranchName) {
			CCSMAssert.isNotNull(branchNameToTest);
			// A missing reference branch is never outranked, so this returns false rather than
			// treating null as least important.
			if (referenceBranchName == null) {
				return false;
			}
			return getImportance(branchNameToTest) > getImportance(referenceBranchName);
		}

		/**
		 * @return the branch head refs found in the repository for the current update run sorted by priority, most
		 * important first
		 */
		public List<Ref> getBranchHeadRefsByPriority() {
			return this.branchHeadRefs;
		}

		/**
		 * Returns whether the given node can be safely labeled with the given branch name. This prevents overriding of
		 * branch names of the node with higher precedence.
		 */
		public boolean canBeLabeledWith(CommitGraphNode node, String branchName) {
			// If the branch name is already assigned, it doesn't matter if its more important than branchName since it
			// stays the same
			if (node.isBranchNameUnsetOrEqualTo(branchName)) {
				return true;
			}
			// If the currently assigned branch name is at least as important as the new branchName, we can't label the
			// node. Otherwise the node's branch name is less important than branchName and we can label it safely
			return !hasEqualOrHigherImportance(node.getBranchName(), branchName);
		}
	}
}
