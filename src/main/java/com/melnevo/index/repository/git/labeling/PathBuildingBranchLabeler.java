package com.melnevo.index.repository.git.labeling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Ordering;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.gerrit.GerritUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;

/**
 * Labels commits of the commit graph with branch names by building paths of commits with the same branch name. This
 * builds implicit branches without requiring explicit branch names for every commit in the Git repository.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");
	private static final String GIT_REF = "refs/";
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/**
	 * The weight bonus applied for following the first parent of a merge commit. This helps avoiding dividing a
	 * branch into numerous independent chunks.
	 */
	private static final int FIRST_PARENT_BONUS = 2;

	/** Map from commit name to the branch name recorded in the Git index. */
	private final Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/** Map from commit name to a branch name that is prioritized over other inferred names. */
	private final Map<String, String> fixedCommitsToBranchName;

	/** All nodes in the currently labeled repository by name. */
	private final Map<String, CommitGraphNode> nodesByName;

	/** Contains the branch name and the head commit for any branches that are found on the repository. */
	private PairList<String, String> branchesWithHeadCommit;

	/** Used to determine priority of branch frequencies offered by the configuration. */
	private final GitBranchPrioritizer branchPrioritizer;

	/**
	 * Predicate used to determine if a given branch name is usable within Melnevo or should instead be ignored.
	 */
	private final Predicate<String> isBranchNameIncludedPredicate;

	private final GitMainRepository repository;

	/** Best path weight per node, recomputed for each labeled branch. */
	private final Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();

	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
			Map<String, String> fixedCommitsToBranchName, Map<String, CommitGraphNode> nodesByName,
			GitBranchPrioritizer branchPrioritizer, Predicate<String> isBranchNameIncludedPredicate,
			GitMainRepository repository) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		this.nodesByName = nodesByName;
		this.branchPrioritizer = branchPrioritizer;
		this.isBranchNameIncludedPredicate = isBranchNameIncludedPredicate;
		this.repository = repository;
		// Mutates the caller's map: excluded and Gerrit branch names are dropped before any
		// suggestion uses them.
		this.branchNamesByCommitNameFromGitInfoIndex.entrySet()
				.removeIf(entry -> !isBranchNameIncluded(entry.getValue()));
	}

	@Override
	public void setBranchLabelsForCommits() throws RepositoryException {
		BranchNameSuggestions branchNameSuggestions = getBranchNameSuggestions();
		setBranchesWithHeadCommit(extractBranchesWithHeadCommit(branchNameSuggestions));
		doSetBranchLabelsForCommits(branchNameSuggestions);
	}

	/**
	 * Can be used by tests to set a custom set of branches with head commits instead of extracting them from the
	 * repository.
	 */
	@VisibleForTesting
	void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit)
			throws RepositoryException {
		BranchNameSuggestions branchNameSuggestions = getBranchNameSuggestions();
		setBranchesWithHeadCommit(branchesWithHeadCommit);
		doSetBranchLabelsForCommits(branchNameSuggestions);
	}

	private void setBranchesWithHeadCommit(PairList<String, String> branchesWithHeadCommit) {
		this.branchesWithHeadCommit = new PairList<>();
		for (Pair<String, String> branchToHeadCommit : branchesWithHeadCommit) {
			// A prioritized branch head loses its fixed name so that branch can claim the head
			// itself; this runs even when the branch is later excluded.
			if (branchPrioritizer.isPrioritizedBranch(branchToHeadCommit.getFirst())) {
				fixedCommitsToBranchName.remove(branchToHeadCommit.getSecond());
			}
			if (isBranchNameIncluded(branchToHeadCommit.getFirst())) {
				this.branchesWithHeadCommit.add(branchToHeadCommit.getFirst(), branchToHeadCommit.getSecond());
			}
		}
	}

	private void doSetBranchLabelsForCommits(BranchNameSuggestions branchNameSuggestions) {
		// Fixed nodes must be labeled first so later path building treats them as already taken by
		// their branch.
		fixBranchNamesForFixedNodes(branchNameSuggestions);
		// Branches with known heads are labeled before head-less ones, so head-less branches only
		// fill what remains.
		labelBranchesWithHeadCommit(branchNameSuggestions);
		labelUnknownNodesByBranchFrequency(branchNameSuggestions);

		// Store the results of this labeling run
		storeLabelsInGitIndex();
	}

	/**
	 * First labels branches that have a known head commit. The remaining branches are labeled in
	 * {@link #labelUnknownNodesByBranchFrequency(BranchNameSuggestions)}.
	 */
	private void labelBranchesWithHeadCommit(BranchNameSuggestions branchNameSuggestions) {
		// Most frequent branches pick paths first; ties are broken by name so the order is
		// deterministic.
		Comparator<Pair<String, String>> compareByBranchFrequency = Comparator
				.<Pair<String, String>, Integer> comparing(
						pair -> branchNameSuggestions.branchNameFrequency.getValue(pair.getFirst()))
				.reversed()
				.thenComparing(ImmutablePair::getFirst);

		branchesWithHeadCommit.stream().sorted(compareByBranchFrequency).forEach(pair -> {
			CommitGraphNode node = nodesByName.get(pair.getSecond());
			if (node == null) {
				LOGGER.warn("Skipping labeling for branch " + pair.getFirst() + " which points to " + pair.getSecond()
						+ " which in turn is not in the active node set!");
			} else {
				labelBestPath(Collections.singleton(node), pair.getFirst(), branchNameSuggestions.branchNamesForNode);
			}
		});
	}

	/**
	 * Labels nodes of branches without a known head commit. We start from the nodes suggested for these branches (in
	 * contrast to known branches in {@link #labelBranchesWithHeadCommit(BranchNameSuggestions)}), and then try to find
	 * the highest weight unlabeled path from any of these start nodes. Labeling stops as soon as we hit a node with a
	 * label.
	 */
	private void labelUnknownNodesByBranchFrequency(BranchNameSuggestions branchNameSuggestions) {
		SetMap<String, CommitGraphNode> startNodesByBranch = branchNameSuggestions.branchNamesForNode.invert();

		// Branches already labeled from their head commit must not be labeled a second time from
		// suggestions.
		branchesWithHeadCommit.forEach((branch, commit) -> {
			// Exclude already labeled branches
			startNodesByBranch.removeCollection(branch);
		});

		Comparator<String> compareByBranchFrequency = Comparator
				.comparing(branchNameSuggestions.branchNameFrequency::getValue)
				.reversed()
				.thenComparing(x -> x);
		startNodesByBranch.getKeys().stream()
				.sorted(compareByBranchFrequency)
				.forEach(branch -> labelBestPath(startNodesByBranch.getCollection(branch), branch,
						branchNameSuggestions.branchNamesForNode));
	}

	/**
	 * Collects branch name suggestions for all commits and the frequency of those branch names, using existing node
	 * labels, the Git info index, merge commit messages and the fixed commits.
	 */
	private BranchNameSuggestions getBranchNameSuggestions() throws RepositoryException {
		BranchNameSuggestions branchNameSuggestions = new BranchNameSuggestions(getAllBranches());

		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				if (isBranchNameIncluded(node)) {
					branchNameSuggestions.branchNamesForNode.add(node, node.getBranchName());
				}
				// Previous labels become mere suggestions and are cleared, so every run relabels
				// the whole graph from scratch.
				node.setBranchName(null);
			}
			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				branchNameSuggestions.branchNamesForNode.add(node,
						branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}
			Optional<String> branchName = MergeMessageParser.tryToGetBranchNameFromMergeMessage(node, this);
			if (branchName.isPresent() && isBranchNameIncluded(branchName.get())) {
				branchNameSuggestions.branchNamesForNode.add(node, branchName.get());
				branchNameSuggestions.branchNameFrequency.inc(branchName.get());
			}
			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, branchNameSuggestions);
		}

		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			// Fixed commits outside the active node set are ignored so they cannot inflate
			// frequencies.
			if (nodesByName.containsKey(entry.getKey())) { // only fixed commits in the active node set count
				String branchName = entry.getValue();
				branchNameSuggestions.branchNameFrequency.inc(branchName);
			}
		}

		// Must run after all frequencies are counted, because the bonus scales with the current
		// maximum frequency.
		branchPrioritizer.prioritizeBranchFrequencies(
				branchNameSuggestions.allBranchRefs.stream()
						.map(PathBuildingBranchLabeler::determineBranchName)
						.collect(Collectors.toSet()),
				branchNameSuggestions.branchNameFrequency);
		return branchNameSuggestions;
	}

	/**
	 * Sets the branch names of the fixed commits, replacing all other suggested branch names for those nodes.
	 */
	private void fixBranchNamesForFixedNodes(BranchNameSuggestions branchNameSuggestions) {
		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			CommitGraphNode node = nodesByName.get(entry.getKey());
			if (node == null) {
				continue;
			}
			// The stored suggestions are removed, so the fixed name replaces every other
			// suggestion for this node.
			branchNameSuggestions.branchNamesForNode.removeCollection(node);
			String branchName = entry.getValue();
			node.setBranchName(branchName);
			branchNameSuggestions.branchNamesForNode.add(node, branchName);
		}
	}

	/**
	 * Whether the given branch name should be used as a fixed branch or in the commit labeling. Excludes Gerrit
	 * branches and branches rejected by the predicate.
	 */
	private boolean isBranchNameIncluded(String branchName) {
		return !GerritUtils.isGerritBranch(branchName) && isBranchNameIncludedPredicate.test(branchName);
	}

	private boolean isBranchNameIncluded(CommitGraphNode node) {
		return isBranchNameIncluded(node.getBranchName());
	}

	/**
	 * Searches the commit message for possible branch names and increases the count of the branch name and associated
	 * commits by that branch.
	 */
	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node,
			BranchNameSuggestions result) {
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames = MergeMessageParser
				.tryToExtractParentsFromMergeMessage(node, this);

		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			if (isBranchNameIncluded(firstParent)) {
				result.branchNameFrequency.inc(firstParent);
				result.branchNamesForNode.add(node, firstParent);
				if (node.getFirstParent() != null) {
					result.branchNamesForNode.add(node.getFirstParent(), firstParent);
				}
			}
		}
		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			if (isBranchNameIncluded(secondParent)) {
				result.branchNameFrequency.inc(secondParent);

				UnmodifiableList<CommitGraphNode> parents = node.getParents();
				// Every parent after the first gets the second branch name, covering octopus
				// merges as well.
				for (int i = 1; i < parents.size(); i++) {
					result.branchNamesForNode.add(parents.get(i), secondParent);
				}
			}
		}
	}

	/**
	 * Labels the path with the highest weight, starting at the best of the given start nodes that are not labeled
	 * with another branch yet.
	 *
	 * @param possibleStartNodes nodes with the assumption that this are possible start nodes for this branch.
	 * @param branchName         Name of the branch to label
	 */
	private void labelBestPath(Collection<CommitGraphNode> possibleStartNodes, String branchName,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches) {
		List<CommitGraphNode> unlabeledStartNodes = determineUnlabeledStartNodes(possibleStartNodes, branchName);
		if (unlabeledStartNodes.isEmpty()) {
			return;
		}

		// Weights are per branch; stale entries from a previous branch would skip nodes or give
		// wrong weights.
		nodeToWeight.clear();

		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(unlabeledStartNodes);

		// Iterative post-order walk: a node is re-pushed under its unweighted parents and weighted
		// only once they all have weights, avoiding recursion depth limits on long histories.
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}

			boolean repushed = false;
			for (CommitGraphNode parent : nextNode.getParents()) {
				// Parents labeled with another branch end the path and are never visited.
				if (parent.hasBranchNameSetToOtherThan(branchName) || nodeToWeight.containsKey(parent)) {
					continue;
				}

				if (!repushed) {
					nodesToProcess.push(nextNode);
					repushed = true;
				}
				nodesToProcess.push(parent);
			}

			if (!repushed) {
				determineAndStoreBestWeightPath(nextNode, branchName,
						nodeToPossibleBranches.getCollectionOrEmpty(nextNode), nodeToWeight);
			}
		}
		labelNodesOnBestPath(determineBestStartNode(branchName, unlabeledStartNodes, nodeToWeight), branchName,
				nodeToWeight);
	}

	private static List<CommitGraphNode> determineUnlabeledStartNodes(Collection<CommitGraphNode> possibleStartNodes,
			String branchName) {
		if (CollectionUtils.isNullOrEmpty(possibleStartNodes)) {
			LOGGER.error("Encountered empty set of possible start nodes for branch '" + branchName + "'"
					+ " during branch labeling phase. This will prevent analysis of the branch.");
			return Collections.emptyList();
		}
		return CollectionUtils.filter(possibleStartNodes, node -> node.isBranchNameUnsetOrEqualTo(branchName));
	}

	/** Determines the start node to start labeling from the given possible start node candidates. */
	private static CommitGraphNode determineBestStartNode(String branchName, List<CommitGraphNode> unlabeledStartNodes,
			Map<CommitGraphNode, Integer> nodeToWeight) throws AssertionError {
		if (unlabeledStartNodes.isEmpty()) {
			CCSMAssert.fail("Possible start node for branch '" + branchName + "'"
					+ " must exist for non-empty set of possible start node candidates: " + unlabeledStartNodes);
		}

		CommitGraphNode bestStartNode = unlabeledStartNodes.get(0);
		// Every start node has a weight here because the walk above started from all of them.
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

	/**
	 * Determines the weight of the best path starting at the given node and stores it in nodeToWeight. This is the
	 * node's own weight plus the best weight of its parents, giving preference to first parents of merge commits. The
	 * parents must already have been weighted.
	 */
	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName, Set<String> possibleBranches,
			Map<CommitGraphNode, Integer> nodeToWeight) {
		UnmodifiableList<CommitGraphNode> parents = node.getParents();
		int bestParentWeight = 0;
		for (CommitGraphNode parent : parents) {
			if (parent.isBranchNameUnsetOrEqualTo(branchName)) {
				// Parents labeled with another branch are excluded from the path, so they add no
				// weight.
				bestParentWeight = Math.max(bestParentWeight, nodeToWeight.get(parent));
			}
		}

		CommitGraphNode firstParent = node.getFirstParent();
		// add a bonus for following the first parent of a merge commit
		if (firstParent != null && firstParent.isBranchNameUnsetOrEqualTo(branchName) && parents.size() > 1) {
			// First parent wins over another parent unless that one outweighs it by more than the
			// bonus, e.g. 12+2 beats 13.
			bestParentWeight = Math.max(bestParentWeight, FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
		}

		int ownWeight = determineNodeWeight(node, branchName, possibleBranches);
		// Negative parent paths are cut to 0, so a bad ancestry never lowers a node below its own
		// weight.
		int bestPathWeight = ownWeight + Math.max(0, bestParentWeight);
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Determines the weight of a node for the given branch. Fixed commits weigh most, followed by branch names from
	 * the Git info index and other suggested branch names. Nodes without suggestions get a small positive weight,
	 * nodes suggested only for other branches a negative one.
	 */
	private int determineNodeWeight(CommitGraphNode node, String branchName, Set<String> possibleBranches) {
		if (fixedCommitsToBranchName.containsKey(node.getName())) {
			// These weights form strict tiers: fixed 30, index 20, suggested 10, no information 1,
			// contradicted -20.
			return 30; // Branches with fixed names have a very high prio
		}

		if (branchName.equals(branchNamesByCommitNameFromGitInfoIndex.get(node.getName()))) {
			return 20;
		}

		if (possibleBranches.contains(branchName)) {
			return 10;
		}

		if (possibleBranches.isEmpty()) {
			return 1; // No information available. We accept this.
		}
		return -20; // Possible branches were offered, but this one missing is almost like a fork at the
		// branch.
	}

	/** Label nodes on the best known path following the best parents. */
	private static void labelNodesOnBestPath(CommitGraphNode node, String branchName,
			Map<CommitGraphNode, Integer> nodeToWeight) {
		CommitGraphNode nodeToLabelNext = node;
		// Stops at the first node labeled with another branch, so paths never overwrite an existing label.
		while (nodeToLabelNext.isBranchNameUnsetOrEqualTo(branchName)) {
			nodeToLabelNext.setBranchName(branchName);

			CommitGraphNode maxWeightParent = getParentWithHighestWeight(branchName, nodeToWeight, nodeToLabelNext);
			// Null when no parent is available or all have weight 0 or less, which ends the path.
			if (maxWeightParent == null) {
				return;
			}

			// Repeats the first-parent bonus used when computing weights, so the labeled path
			// follows the path that was weighed; the first parent is non-null here because a
			// weighted parent exists.
			if (nodeToLabelNext.getFirstParent().isBranchNameUnsetOrEqualTo(branchName) && (FIRST_PARENT_BONUS
					+ nodeToWeight.get(nodeToLabelNext.getFirstParent()) >= nodeToWeight.get(maxWeightParent))) {
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
			} else {
				nodeToLabelNext = maxWeightParent;
			}
		}
	}

	@Nullable
	private static CommitGraphNode getParentWithHighestWeight(String branchName,
			Map<CommitGraphNode, Integer> nodeToWeight, CommitGraphNode nodeToLabelNext) {
		CommitGraphNode highestWeightParent = null;
		// Starting at 0 means parents with weight 0 or below are never followed.
		int highestWeight = 0;
		for (CommitGraphNode parent : nodeToLabelNext.getParents()) {
			if (parent.isBranchNameUnsetOrEqualTo(branchName)) {
				int parentWeight = nodeToWeight.get(parent);
				if (parentWeight > highestWeight) {
					highestWeightParent = parent;
					highestWeight = parentWeight;
				}
			}
		}
		return highestWeightParent;
	}

	public PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		return extractBranchesWithHeadCommit(getBranchNameSuggestions());
	}

	/**
	 * Constructs a list of branch names and their head commits from the branch refs of the given suggestions, ordered
	 * by frequency. Refs pointing to an already used head commit are skipped.
	 */
	private PairList<String, String> extractBranchesWithHeadCommit(BranchNameSuggestions branchNameSuggestions) {
		Set<String> usedHeadCommits = new HashSet<>();
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		for (Ref branchRef : branchNameSuggestions.getBranchRefsByFrequency()) {
			RefPeelResult peelResult = peelBranchRef(branchRef);
			if (peelResult == null) {
				continue;
			}

			// Refs are visited by descending frequency, so the most frequent branch name keeps a
			// shared head commit.
			if (usedHeadCommits.contains(peelResult.commitName)) {
				// Multiple branch names translate to the same (peeled) commit
				LOGGER.debug("Branch ref '" + branchRef + "' references the same commit (" + peelResult.commitName
						+ ") as one that is already known. Skipping...");
				continue;
			}

			branchesWithHeadCommit.add(determineBranchName(peelResult.peeledBranchRef), peelResult.commitName);
			usedHeadCommits.add(peelResult.commitName);
		}

		return branchesWithHeadCommit;
	}

	/**
	 * Returns all non-symbolic branches known on the repository.
	 */
	private List<Ref> getAllBranches() throws RepositoryException {
		return CollectionUtils.filter(repository.getAllBranches(), branch -> !branch.isSymbolic());
	}

	/**
	 * Identifies the head commit of the given branch ref, if possible.
	 *
	 * @return the head commit, or null in case the ref cannot be accessed
	 */
	private RefPeelResult peelBranchRef(Ref branchRef) {
		Ref peeledBranchRef = branchRef;

		try {
			String referencedCommitName = peeledBranchRef.getTarget().getObjectId().getName();
			RefDatabase refDatabase = repository.getRepository().getRefDatabase();
			// Peels repeatedly until the peeled id stops changing or nothing is left to peel,
			// reaching the final target of nested tags.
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
		}
		return null;
	}

	private static Comparator<? super Ref> createBranchFrequencyComparator(CounterSet<String> branchNameFrequency) {
		return (ref1, ref2) -> {
			String branch1 = determineBranchName(ref1);
			int frequency1 = branchNameFrequency.getValue(branch1);
			String branch2 = determineBranchName(ref2);
			int frequency2 = branchNameFrequency.getValue(branch2);

			if (frequency1 != frequency2) {
				// Equal frequencies fall back to name order so the sort is deterministic.
				return Integer.compare(frequency2, frequency1); // higher frequency first
			}
			return branch1.compareTo(branch2);
		};
	}

	/**
	 * Extracts a branch name from a Git ref. Strips {@code "refs/heads/"} from local branches and {@code "refs/"} from
	 * remote branches; for other refs the last part of the name is used.
	 */
	private static String determineBranchName(Ref branch) {
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		}

		if (name.startsWith(GIT_REF_REMOTES)) {
			// Only "refs/" is stripped from remote refs, so "refs/remotes/origin/x" becomes
			// "remotes/origin/x"; lookupBranchName can later strip "remotes" and "origin".
			return StringUtils.stripPrefix(name, GIT_REF);
		}

		// Other refs keep only their last segment, e.g. "refs/tags/v1" becomes "v1".
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/**
	 * Replaces the contents of the Git information index map with the branch names of all labeled nodes.
	 */
	private void storeLabelsInGitIndex() {
		// Overwrites the shared map with this run's labels, which the next run reads as index
		// suggestions.
		branchNamesByCommitNameFromGitInfoIndex.clear();
		nodesByName.values().stream()
				.filter(CommitGraphNode::hasBranchNameSet)
				.forEach(node -> branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), node.getBranchName()));
	}

	/** Returns a branch name by removing all Git ref specific information, if possible. */
	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');
		if (slashIndex < 0) {
			return branchName;
		}

		String prefix = branchName.substring(0, slashIndex);
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// Prefixes are stripped repeatedly, e.g. "remotes/origin/main" becomes "main"; an
			// unknown first segment stops stripping.
			return lookupBranchName(branchName.substring(slashIndex + 1));
		}
		return branchName;
	}

	/**
	 * Contains the result of peeling a ref to the head commit of the corresponding branches.
	 */
	private static class RefPeelResult {

		/**
		 * The commit name, that the given ref points to.
		 */
		private final String commitName;

		/**
		 * The branch ref that we have peeled to reach the known head commit. This may or may not be the branch ref that
		 * was originally passed to {@link #peelBranchRef(Ref)}.
		 */
		private final Ref peeledBranchRef;

		private RefPeelResult(String commitName,
				Ref peeledBranchRef) {
			this.commitName = commitName;
			this.peeledBranchRef = peeledBranchRef;
		}
	}

	/**
	 * Holds the suggested branch names per node, the branch name frequencies and all branch refs.
	 */
	private static class BranchNameSuggestions {
		private final SetMap<CommitGraphNode, String> branchNamesForNode = new SetMap<CommitGraphNode, String>() {
			@Override
			protected Map<CommitGraphNode, Set<String>> createUnderlyingMap() {
				// Identity map because nodes are keyed by object, matching the identity-based
				// weight map.
				return new IdentityHashMap<>();
			}
		};

		private final CounterSet<String> branchNameFrequency = new CounterSet<>();
		private final List<Ref> allBranchRefs;

		private BranchNameSuggestions(List<Ref> allBranchRefs) {
			this.allBranchRefs = allBranchRefs;
		}

		/**
		 * Returns all branch refs sorted by descending branch name frequency.
		 */
		private List<Ref> getBranchRefsByFrequency() {
			return Ordering.from(createBranchFrequencyComparator(branchNameFrequency)).sortedCopy(allBranchRefs);
		}
	}
}
