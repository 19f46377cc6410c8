package com.melnevo.index.repository.git.labeling;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.gerrit.GerritUtils;
import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer.BranchNameSuggestions;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentitySetMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;

/**
 * {@link IBranchLabeler} that builds longest paths through the commit graph for
 * each possible branch name of a commit and label nodes on these paths with the
 * given branch name.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger();

	/**
	 * These prefixes are stripped from branch names if present.
	 */
	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");

	/** Name of the refs path. */
	private static final String GIT_REF = "refs/";

	/** Name of the refs header path. */
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	/** Name of the refs remotes path. */
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/**
	 * Map from commit names (hash) to branch name. This info is used to determine
	 * possible branch names and considered an additional input. It is initialized
	 * with data extracted from the old info index, without the entries whose branch
	 * name is not included. After {@link #setBranchLabelsForCommits()} is invoked,
	 * this map is updated with the changes applied. At the very end of the
	 * {@code setBranchLabelsForCommits()} process, the new info index is replaced
	 * with the labels set on the nodes in the process.
	 */
	private final Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/**
	 * Map from commit names (hash) to branch name that must be respected as they
	 * were explicitly set by the user.
	 */
	private final Map<String, String> fixedCommitsToBranchName;

	/** All nodes by their names (hashes). */
	private final Map<String, CommitGraphNode> nodesByName;

	/**
	 * Map from commit names (hash) to branch name of the commit pointed to by a
	 * branch head ref.
	 */
	private Map<String, String> branchNamesByHeadNodes;

	/**
	 * Strategy for sorting branches according to priority, into a linear ordering.
	 */
	private final GitBranchPrioritizer branchPrioritizer;
	private final Predicate<String> isBranchNameIncludedPredicate;
	private final GitMainRepository repository;
	private final Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();
	private GitBranchPrioritizer.BranchNameSuggestions suggestions;

	/**
	 * Constructor.
	 *
	 * @param branchNamesByCommitNameFromGitInfoIndex Map from commit names (hash)
	 *                                                 to branch name. This info is
	 *                                                 considered an additional
	 *                                                 input.
	 * @param fixedCommitsToBranchName             Map from commit names (hash) to
	 *                                             branch names that must be
	 *                                             respected.
	 * @param nodesByName                          Map of all nodes by their names
	 *                                             (hashes).
	 * @param branchPrioritizer                    Sorts branches into linear
	 *                                             prioritized order from branches
	 *                                             with highest to lowest
	 *                                             priority.
	 * @param isBranchNameIncludedPredicate        Determines whether a branch
	 *                                             should be included in the
	 *                                             result or not.
	 * @param repository                           Represents the git repository
	 *                                             which must be labeled.
	 */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
									 Map<String, String> fixedCommitsToBranchName,
									 Map<String, CommitGraphNode> nodesByName,
									 GitBranchPrioritizer branchPrioritizer,
									 Predicate<String> isBranchNameIncludedPredicate,
									 GitMainRepository repository) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		this.nodesByName = nodesByName;
		this.branchPrioritizer = branchPrioritizer;
		this.isBranchNameIncludedPredicate = isBranchNameIncludedPredicate;
		this.repository = repository;
		// This constructor mutates the caller's map: entries whose branch is excluded are dropped
		// so they can never be suggested or weighted.
		this.branchNamesByCommitNameFromGitInfoIndex.entrySet()
				.removeIf(entry -> !isBranchNameIncluded(entry.getValue()));
	}

	/**
	 * Sets the branch labels using the given branches with their head commits.
	 * For testing only.
	 */
	@VisibleForTesting
	/* package */ void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit)
			throws RepositoryException {
		this.suggestions = createBranchNameSuggestions();
		setBranchesWithHeadCommit(branchesWithHeadCommit.inverse().toMap());
		doSetBranchLabelsForCommits();
	}

	/**
	 * Labels the commits with branch names, using the branch head refs of the
	 * repository.
	 */
	@Override
	public void setBranchLabelsForCommits() throws RepositoryException {
		suggestions = createBranchNameSuggestions();
		setBranchesWithHeadCommit(extractBranchesWithHeadCommit());
		doSetBranchLabelsForCommits();
	}

	private void setBranchesWithHeadCommit(Map<String, String> branchNamesByHeadNodes) {
		this.branchNamesByHeadNodes = new HashMap<>(branchNamesByHeadNodes.size());
		branchNamesByHeadNodes.forEach((nodeName, branchName) -> {
			// A head ref of a prioritized branch replaces a less important fixed assignment for
			// the same commit. This must happen before fixBranchNamesForFixedNodes runs.
			if (branchPrioritizer.isPrioritizedBranch(branchName) &&
				suggestions.hasHigherImportance(branchName, fixedCommitsToBranchName.get(nodeName))) {
				// Prioritized branches can overwrite fixed commits.
				fixedCommitsToBranchName.remove(nodeName);
			}
			if (isBranchNameIncluded(branchName)) {
				this.branchNamesByHeadNodes.put(nodeName, branchName);
			}
		});
	}

	private void doSetBranchLabelsForCommits() {
		// Fixed nodes are labeled first so that head-ref paths and frequency paths stop at them.
		// Head refs go before frequency-based labeling so that known branch tips claim their paths
		// first.
		fixBranchNamesForFixedNodes();
		labelBranchesWithHeadCommit();

		labelUnknownNodesByBranchFrequency();
		storeLabelsInGitIndex();
	}

	/**
	 * Labels branches for commits that are referenced by head refs. We start with
	 * this instead of explicitly provided branches to make sure we detect known
	 * branches from the given refs first.
	 */
	private void labelBranchesWithHeadCommit() {
		Map<String, Integer> headPointerRootDistanceByBranch = determineHeadPointerRootDistance();
		// Among branches of equal priority, the head closer to a root is labeled first. Heads
		// without a known depth sort last via MAX_VALUE.
		Comparator<String> branchPriorityComparator = suggestions
				.createBranchPriorityComparator(Comparator.comparing(branch -> headPointerRootDistanceByBranch
						.getOrDefault(branch, Integer.MAX_VALUE)));
		/*
		 * Debug collection for the case where a branch head pointer points to an
		 * unknown commit.
		 */
		Set<Entry<String, String>> ignoredHeads = new HashSet<>();
		branchNamesByHeadNodes.entrySet().stream().sorted(Entry.comparingByValue(branchPriorityComparator))
				.forEach(nodeNameAndBranchName -> {
					CommitGraphNode node = nodesByName.get(nodeNameAndBranchName.getKey());
					if (node == null) {
						ignoredHeads.add(nodeNameAndBranchName);
					} else {
						labelBestPath(Collections.singleton(node), nodeNameAndBranchName.getValue());
					}
				});
		// This message is a known edge case. We should only display it in isolated
		// cases.
		if (!ignoredHeads.isEmpty()) {
			LOGGER.warn("Skipping labeling for branch pointers " + ignoredHeads
					+ " which point to commits that are not known in Melnevo.\n"
					+ "This should be a rare scenario, but it means that the branches likely will not show up "
					+ "in the Melnevo analysis. There are a number of possible scenarios that can cause this:\n"
					+ "- Bare clone of a repository, where not all origin branches are present locally.\n"
					+ "- Force pushing/rebasing a commit on a branch, without updating the corresponding branch pointer.\n"
					+ "- HEAD refs that are not connected to the main tree and only contain small, self contained subtrees.\n"
					+ "In these cases it is safe to ignore this message. This message is meant for debugging purposes, "
					+ "as the exact cause of the problem is unclear. Labeling for the additional branch pointers will continue regardless.");
		}
	}

	/**
	 * Determines the distance of each head pointer for the corresponding branch
	 * from the tree root(s).
	 *
	 * @return The distance of each head pointer for the corresponding branch from
	 * the tree root(s).
	 */
	private Map<String, Integer> determineHeadPointerRootDistance() {
		Collection<CommitGraphNode> nodes = nodesByName.values();

		// calculate distance of each node from tree root
		Map<String, Integer> commitNameToDepth = new HashMap<>();
		Queue<CommitGraphNode> nodesToProcess = new LinkedList<>();
		for (CommitGraphNode node : nodes) {
			// A breadth-first search from all root commits gives the shortest depth. The first
			// visit wins, so merges take the smaller distance.
			if (node.getParents().isEmpty()) {
				commitNameToDepth.put(node.getName(), 0);
				nodesToProcess.add(node);
			}
		}

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.poll();
			int childDepth = commitNameToDepth.get(nextNode.getName()) + 1;

			for (CommitGraphNode child : nextNode.getSuccessors()) {
				if (!commitNameToDepth.containsKey(child.getName())) {
					commitNameToDepth.put(child.getName(), childDepth);
					nodesToProcess.add(child);
				}
			}
		}

		Map<String, Integer> headPointerRootDistance = new HashMap<>();
		for (Entry<String, String> entry : branchNamesByHeadNodes.entrySet()) {
			String branch = entry.getValue();
			String commitName = entry.getKey();

			if (commitNameToDepth.containsKey(commitName)) {
				headPointerRootDistance.put(branch, commitNameToDepth.get(commitName));
			}
		}

		return headPointerRootDistance;
	}

	private void labelUnknownNodesByBranchFrequency() {
		SetMap<String, CommitGraphNode> startNodesByBranch = suggestions.getBranchesToPossibleNodes();
		// Branches already labeled from a head ref are removed so they are not labeled twice by
		// frequency.
		branchNamesByHeadNodes.forEach((ignored, branch) -> startNodesByBranch.removeCollection(branch));
		startNodesByBranch.getKeys().stream().sorted(suggestions.createBranchPriorityComparator(null))
				.forEach(branch -> labelBestPath(startNodesByBranch.getCollection(branch), branch));
	}

	/**
	 * Creates the branch name suggestions by prioritizing the different probable
	 * branch names.
	 */
	private BranchNameSuggestions createBranchNameSuggestions() throws RepositoryException {
		IdentitySetMap<CommitGraphNode, String> branchNamesForNode = new IdentitySetMap<>();
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				if (isBranchNameIncluded(node)) {
					branchNamesForNode.add(node, node.getBranchName());
				} /*
				 * else: This node previously had a label that must be replaced with another
				 * label or removed.
				 */
				node.setBranchName(null);
			}
			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				branchNamesForNode.add(node, branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}
			Optional<String> branchName = MergeMessageParser.tryToGetBranchNameFromMergeMessage(node, this);
			if (branchName.isPresent() && isBranchNameIncluded(branchName.get())) {
				branchNamesForNode.add(node, branchName.get());
				branchNameFrequency.inc(branchName.get());
			}
			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, branchNamesForNode, branchNameFrequency);
		}
		return branchPrioritizer.createSuggestions(branchNamesForNode, getAllBranches(), branchNameFrequency);
	}

	/** Enforce that commits with fixed branches have that branch name subsequently. */
	private void fixBranchNamesForFixedNodes() {
		for (Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			CommitGraphNode node = nodesByName.get(entry.getKey());
			if (node == null) {
				// ignore fixed commits that are not part of the commit graph
				continue;
			}
			String branchName = entry.getValue();
			// A fixed assignment yields to a head ref on the same commit only when the head's
			// branch is of higher importance.
			if (branchNamesByHeadNodes.containsKey(node.getName()) &&
				suggestions.hasHigherImportance(branchNamesByHeadNodes.get(node.getName()), branchName)) {
				// Give precedence to branch pointers over fixed branches
				continue;
			}

			LOGGER.debug("Fixing branch name for node {} to branch {}", node.getName(), branchName);
			// The node's stored suggestions are replaced by just the fixed name, so weighting
			// treats it as certain.
			suggestions.fixPossibleBranchName(node, branchName);
			node.setBranchName(branchName);
		}
	}

	private boolean isBranchNameIncluded(String branchName) {
		return !GerritUtils.isGerritBranch(branchName) && isBranchNameIncludedPredicate.test(branchName);
	}

	private boolean isBranchNameIncluded(CommitGraphNode node) {
		return isBranchNameIncluded(node.getBranchName());
	}

	/**
	 * Extracts the possible branch name and branch frequency from the given
	 * commit's commit message and stores them in the respective data structures.
	 */
	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node,
																			  SetMap<CommitGraphNode, String> branchNamesForNode, CounterSet<String> branchNameFrequency) {
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames =
				MergeMessageParser.tryToExtractParentsFromMergeMessage(node, this);

		// collect frequency / possible branch names
		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			if (isBranchNameIncluded(firstParent)) {
				branchNameFrequency.inc(firstParent);
				branchNamesForNode.add(node, firstParent);
				if (node.getFirstParent() != null) {
					branchNamesForNode.add(node.getFirstParent(), firstParent);
				}
			}
		}

		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			if (isBranchNameIncluded(secondParent)) {
				branchNameFrequency.inc(secondParent);
				// non-first-parent subtree are all merges from this
				// branch (possibly via other branches)
				UnmodifiableList<CommitGraphNode> parents = node.getParents();
				// Index 0 is the first parent and is handled above, so only the merged-in parents
				// get the second branch name.
				for (int i = 1; i < parents.size(); i++) {
					branchNamesForNode.add(parents.get(i), secondParent);
				}
			}
		}
	}

	private static final int FIRST_PARENT_BONUS = 2;

	/**
	 * Determines best branch for commits starting from a set of given nodes and
	 * their predecessors.
	 *
	 * @param possibleStartNodes The given set of start nodes.
	 * @param branchName         The branch name for which a suitable branch for the
	 *                           given nodes is targeted.
	 */
	private void labelBestPath(Collection<CommitGraphNode> possibleStartNodes, String branchName) {

		List<CommitGraphNode> unlabeledStartNodes = determineUnlabeledStartNodes(possibleStartNodes, branchName);
		if (unlabeledStartNodes.isEmpty()) {
			return;
		}
		// nodeToWeight is shared across calls and only valid for the current branch name. It must
		// be cleared before each path computation.
		nodeToWeight.clear();
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(unlabeledStartNodes);

		// Calculate weight from the head
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			if (nodeToWeight.containsKey(nextNode)) {
				// our value is already calculated
				continue;
			}
			// Are all our parents already calculated, so we can calculate the weight between us
			// and the head?
			boolean repushed = false;
			// Iterative post-order traversal: the node is pushed back beneath any parent whose
			// weight is still missing. It is then weighed only after all eligible parents are
			// done. This avoids recursion depth problems on long histories.
			for (CommitGraphNode parent : nextNode.getParents()) {
				// The canBeLabeledWith check must stay consistent with the checks in
				// determineAndStoreBestWeightPath. Otherwise nodeToWeight.get(parent) could return
				// null there and fail on unboxing.
				if (!suggestions.canBeLabeledWith(parent, branchName)) {
					continue;
				}
				if (nodeToWeight.containsKey(parent)) {
					continue;
				}
				if (!repushed) {
					nodesToProcess.push(nextNode);
					repushed = true;
				}
				nodesToProcess.push(parent);
			}
			if (!repushed) {
				determineAndStoreBestWeightPath(nextNode, branchName, nodeToWeight);
			}
		}

		labelNodesOnBestPath(determineBestStartNode(branchName, unlabeledStartNodes, nodeToWeight), branchName,
				nodeToWeight);
	}

	/**
	 * Filters a list of start nodes, discarding those that do not match the branch
	 * name to follow.
	 */
	private static List<CommitGraphNode> determineUnlabeledStartNodes(Collection<CommitGraphNode> possibleStartNodes,
																	  String branchName) {
		if (CollectionUtils.isNullOrEmpty(possibleStartNodes)) {
			LOGGER.error("Encountered empty set of possible start nodes for branch '" + branchName
					+ "' during branch labeling phase. This will prevent analysis of the branch.");
			return Collections.emptyList();
		}

		return CollectionUtils.filter(possibleStartNodes, node -> node.isBranchNameUnsetOrEqualTo(branchName));
	}

	private static CommitGraphNode determineBestStartNode(String branchName, List<CommitGraphNode> unlabeledStartNodes,
														  Map<CommitGraphNode, Integer> nodeToWeight) throws AssertionError {
		if (unlabeledStartNodes.isEmpty()) {
			CCSMAssert.fail("Possible start node for branch '" + branchName
					+ "' must exist for non-empty set of possible start node candidates: " + unlabeledStartNodes);
		}
		// find unlabeled start node with maximum weight for the given branch
		CommitGraphNode bestStartNode = unlabeledStartNodes.get(0);
		// Every start node was pushed above, so each has a weight here. On a tie, the earliest
		// node in the list wins.
		int maxWeight = nodeToWeight.get(bestStartNode);

		for (int i = 1; i < unlabeledStartNodes.size(); i++) {
			CommitGraphNode node = unlabeledStartNodes.get(i);
			int weight = nodeToWeight.get(node);
			if (weight > maxWeight) {
				maxWeight = weight;
				bestStartNode = node;
			}
		}
		return bestStartNode;
	}

	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName,
												 Map<CommitGraphNode, Integer> nodeToWeight) {
		// calculate max weight of parents
		// use the graphs freshly labeled with the current branch name (if necessary)
		// to achieve the desired effect of `maximum identical
		// branch coverage in path without backtracking`.

		int bestParentWeight = 0;
		UnmodifiableList<CommitGraphNode> parents = node.getParents();
		for (CommitGraphNode parent : parents) {
			// Parents labeled with a branch of equal or higher importance are skipped, so their
			// weight never flows into this branch's path. Parents of lower importance still count,
			// since this branch may relabel them.
			if (!parent.isBranchNameUnsetOrEqualTo(branchName) &&
				!suggestions.hasHigherImportance(branchName, parent.getBranchName())) {
				continue;
			}
			bestParentWeight = Math.max(bestParentWeight, nodeToWeight.get(parent));
		}

		CommitGraphNode firstParent = node.getFirstParent();
		// The bonus applies only to merge commits. With a single parent, the plain maximum already
		// covers the first parent. Example: a first parent of weight 5 on a merge yields at least
		// 7.
		if (firstParent != null && firstParent.isBranchNameUnsetOrEqualTo(branchName) && parents.size() > 1) {
			// if parent on the same branch is not the only one, add bonus
			bestParentWeight = Math.max(bestParentWeight, FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
		}

		int ownWeight = determineNodeWeight(node, branchName);
		int bestPathWeight = ownWeight + bestParentWeight;
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Calculates the weight of a node in respect to how fitting it would be for the
	 * given branch. The outcome is used in
	 * {@link #labelBestPath(Collection, String)} to find the best path to follow.
	 */
	private int determineNodeWeight(CommitGraphNode node, String branchName) {
		boolean isFixedCommit = fixedCommitsToBranchName.containsKey(node.getName());
		// Weights rank how strongly a node belongs to the branch. A fixed commit (30) beats the
		// index label (20), which beats a suggestion (10), which beats no suggestion at all (1).
		// Nodes of other branches get 0 when those branches are of higher priority, and -20
		// otherwise.
		if (isFixedCommit && branchName.equals(node.getBranchName())) {
			// current node is base commit of branch
			return 30;
		}
		String nameFromIndex = branchNamesByCommitNameFromGitInfoIndex.get(node.getName());
		if (branchName.equals(nameFromIndex)) {
			// current node is tip of branch from git index
			return 20;
		}
		Set<String> possibleBranchNames = suggestions.getPossibleBranchNames(node);
		if (possibleBranchNames.contains(branchName)) {
			// current node could belong to the same branch
			return 10;
		}

		if (possibleBranchNames.isEmpty()) {
			// This is at the branch start, everything else above is connected to other
			// branches
			return 1;
		}
		// && binds tighter than ||, so nameFromIndex is checked regardless of whether the commit
		// is fixed.
		if (isFixedCommit && suggestions.hasHigherImportance(branchName, node.getBranchName())
				|| suggestions.hasHigherImportance(branchName, nameFromIndex)) {
			// Current node is tip of higher priority branch
			return 0;
		}
		for (String possibleBranchName : possibleBranchNames) {
			if (suggestions.hasHigherImportance(branchName, possibleBranchName)) {
				// Stay connected to higher priority branches.
				return 0;
			}
		}
		// We are in branch 'limbo' between two branches
		return -20;
	}

	/**
	 * Labels the given start node and all of its predecessors (i.e., the path from
	 * the node) with the given branch.
	 */
	private void labelNodesOnBestPath(CommitGraphNode node, String branchName,
									  Map<CommitGraphNode, Integer> nodeToWeight) {
		CommitGraphNode nodeToLabelNext = node;

		// The walk stops at the first node already labeled with another branch of equal or higher
		// importance. This makes higher-priority branches, which are labeled earlier, act as
		// boundaries for later ones.
		while (nodeToLabelNext.isBranchNameUnsetOrEqualTo(branchName) || suggestions.hasHigherImportance(branchName, nodeToLabelNext.getBranchName())) {
			nodeToLabelNext.setBranchName(branchName);
			// A null result means no eligible parent has a positive weight, so the path ends at
			// this node even when it still has parents.
			CommitGraphNode maxWeightParent = getParentWithHighestWeight(branchName, nodeToWeight, nodeToLabelNext);
			if (maxWeightParent == null) {
				break;
			}

			// Try not to jump to other branches if we are already on a reasonable path.
			if (nodeToLabelNext.getFirstParent().isBranchNameUnsetOrEqualTo(branchName) &&
					(FIRST_PARENT_BONUS + nodeToWeight.get(nodeToLabelNext.getFirstParent()) >= nodeToWeight.get(maxWeightParent))) {
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
			} else {
				nodeToLabelNext = maxWeightParent;
			}
		}
	}

	private @Nullable CommitGraphNode getParentWithHighestWeight(String branchName,
																 Map<CommitGraphNode, Integer> nodeToWeight, CommitGraphNode nodeToLabelNext) {
		CommitGraphNode highestWeightParent = null;
		// Starting at zero means parents with weight zero or less are never chosen. A path
		// therefore never extends into branch "limbo" nodes that scored -20.
		int highestWeight = 0;
		for (CommitGraphNode parent : nodeToLabelNext.getParents()) {
			if (!parent.isBranchNameUnsetOrEqualTo(branchName) &&
				!suggestions.hasHigherImportance(branchName, parent.getBranchName())) {
				continue;
			}
			int parentWeight = nodeToWeight.get(parent);
			if (parentWeight > highestWeight) {
				highestWeightParent = parent;
				highestWeight = parentWeight;
			}
		}
		return highestWeightParent;
	}

	/**
	 * Extracts for all known revisions the branches with a head pointing at this
	 * revision. Already deduplicates this list.
	 *
	 * @return Map of nodes by {@link CommitGraphNode#getName()} to set branch name.
	 */
	public Map<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		return extractBranchesWithHeadCommit(createBranchNameSuggestions());
	}

	private Map<String, String> extractBranchesWithHeadCommit(BranchNameSuggestions suggestions) {
		List<Ref> branchRefsByFrequency = suggestions.getBranchHeadRefsByPriority();
		Map<String, String> branchNamesByHeadNodes = new HashMap<>();
		for (Ref branchRef : branchRefsByFrequency) {
			RefPeelResult peelResult = peelBranchRef(branchRef);
			if (peelResult == null) {
				continue;
			}
			String branchName = determineBranchName(peelResult.peeledBranchRef);
			if (!isBranchNameIncluded(branchName)) {
				continue;
			}
			// Refs are iterated in priority order, so the first branch seen for a commit keeps it
			// and lower-priority branches at the same commit are dropped.
			if (!branchNamesByHeadNodes.containsKey(peelResult.commitName)) {
				branchNamesByHeadNodes.put(peelResult.commitName, branchName);
			}
		}
		return branchNamesByHeadNodes;
	}

	/** All non-symbolic branch refs of the repository. */
	private List<Ref> getAllBranches() throws RepositoryException {
		return CollectionUtils.filter(repository.getAllBranches(), branch -> !branch.isSymbolic());
	}

	/** Removes the symbolic indirections from a ref. */
	private RefPeelResult peelBranchRef(Ref branchRef) {
		Ref peeledBranchRef = branchRef;
		try {
			String referencedCommitName = peeledBranchRef.getTarget().getObjectId().getName();
			RefDatabase refDatabase = repository.getRepository().getRefDatabase();
			// Peel repeatedly until the peeled id stops changing, which handles annotated tags
			// pointing to tags. A ref without a peeled id ends the loop with the last resolved
			// name.
			while ((peeledBranchRef = refDatabase.peel(peeledBranchRef)).getPeeledObjectId() != null) {
				String peeledCommitName = peeledBranchRef.getPeeledObjectId().getName();
				if (peeledCommitName.equals(referencedCommitName)) {
					break;
				}
				referencedCommitName = peeledCommitName;
			}
			return new RefPeelResult(referencedCommitName, peeledBranchRef);
		} catch (IOException e) {
			LOGGER.error("Unable to access Git ref or object space for " + peeledBranchRef + ". Skipping ref: "
					+ peeledBranchRef, e);
			return null;
		}
	}

	/**
	 * Pair of commit name and the ref after symbolic indirections have been
	 * translated.
	 */
	private record RefPeelResult(String commitName, Ref peeledBranchRef) { }

	/**
	 * Guesses branch name based on the given branch ref. Drops the refs/remotes part
	 * and returns only the branch name.
	 */
	/* package */ static String determineBranchName(Ref branch) {
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		}
		if (name.startsWith(GIT_REF_REMOTES)) {
			// Only "refs/" is stripped here, so remote refs keep their "remotes/<remote>/" prefix.
			// For example, "refs/remotes/origin/dev" becomes "remotes/origin/dev".
			// lookupBranchName strips such prefixes later.
			return StringUtils.stripPrefix(name, GIT_REF);
		}
		// For other refs, such as tags, only the text after the last slash is used.
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/**
	 * Stores the labeling information in
	 * {@link #branchNamesByCommitNameFromGitInfoIndex}, replacing its previous
	 * content with the labels of all labeled nodes.
	 */
	private void storeLabelsInGitIndex() {
		// Replaces the whole index content. Nodes left unlabeled by this run lose any earlier
		// entry.
		branchNamesByCommitNameFromGitInfoIndex.clear();

		nodesByName.values().stream().filter(CommitGraphNode::hasBranchNameSet)
				.forEach(node -> branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), node.getBranchName()));

	}

	/**
	 * Strips the known prefixes (e.g. "origin/") from the given branch name,
	 * repeatedly, as long as one of them is present.
	 *
	 * @param branchName The branch name.
	 * @return the branch name without the stripped prefixes.
	 */
	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');

		if (slashIndex < 0) {
			// only the last component
			return branchName;
		}

		String prefix = branchName.substring(0, slashIndex);
		// Prefixes are stripped recursively. For example, "remotes/origin/feature/x" becomes
		// "feature/x". Non-listed first segments such as "feature" stop stripping.
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// we are mainly interested in the last component
			return lookupBranchName(branchName.substring(slashIndex + 1));
		}

		return branchName;

	}

	public BranchNameSuggestions getSuggestions() {
		return suggestions;
	}
}
