package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Node in a commit graph, linked both ways to parents and successors. Ordering uses the name only,
 * while equality and hashing use branch name and name together.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of this node. */
	@JsonProperty("name")
	private final String name;

	/** Each node may have a branch associated to it. */
	@JsonProperty("branchName")
	protected String branchName;

	/** The parents of this commit (may be empty if commit is root). */
	@JsonIgnore
	protected List<CommitGraphNode> parents = new ArrayList<>();

	/** The successors of this commit (may be empty if commit is head). */
	@JsonIgnore
	protected List<CommitGraphNode> successors = new ArrayList<>();

	/** Constructor. */
	public CommitGraphNode(String name) {
		this.name = name;
	}

	/** The name of this node. */
	public String getName() {
		return name;
	}

	/**
	 * Timestamp in milliseconds; topSort orders ready nodes by this value and then by name.
	 */
	abstract public long getCommitTimestamp();

	abstract public String getCommitMessage();

	/**
	 * Returns the internal Git commit object associated to this node.
	 */
	abstract public RevCommit getCommit();

	abstract public AnyObjectId getCommitId();

	/**
	 * Resolves the references to the parent and successor nodes based on the given map (mapping
	 * commit names to nodes).
	 */
	abstract public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName);

	/** Returns the branch name associated to this node. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns whether this node has a branch name set. */
	public boolean hasBranchNameSet() {
		return !StringUtils.isEmpty(branchName);
	}

	/**
	 * Returns whether this node has a branch name set to other than the given one.
	 */
	public boolean hasBranchNameSetToOtherThan(String allowedBranchName) {
		return hasBranchNameSet() && !branchName.equals(allowedBranchName);
	}

	/**
	 * Returns whether this node has no branch name set or the given one.
	 */
	public boolean isBranchNameUnsetOrEqualTo(String allowedBranchName) {
		return !hasBranchNameSet() || branchName.equals(allowedBranchName);
	}

	/** Sets the branch name of this node. */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	@Override
	public int compareTo(CommitGraphNode other) {
		return this.getName().compareTo(other.getName());
	}

	/**
	 * Returns the first parent of this commit or null if there are none. Generally, for a merge
	 * commit there are multiple parents, which may or may not be relevant for analysis. For a
	 * single-branched version history, it's enough to consider the first parent instead.
	 */
	public CommitGraphNode getFirstParent() {
		if (parents.isEmpty()) {
			return null;
		}
		return parents.get(0);
	}

	/** Returns an immutable view on this node's parents. */
	public UnmodifiableList<CommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Returns an immutable view on this node's successors. */
	public List<CommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns whether this node has no parent, i.e. is a root. */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/**
	 * Returns whether this node has no successors or only belonging to branches with a differing
	 * branch name.
	 */
	public boolean isHead() {
		// Without a branch name, a node is a head only when nothing follows it.
		if (!hasBranchNameSet()) {
			return successors.isEmpty();
		}
		// With a branch name, a node is still a head when every successor is claimed by a
		// different branch; successors with no branch name keep it from being a head.
		return successors.stream().allMatch((successor) -> successor.hasBranchNameSetToOtherThan(branchName));
	}

	/** Returns whether this node has multiple parents. */
	public boolean isMerge() {
		return parents.size() > 1;
	}

	/**
	 * Detaches this node in both directions so that no neighbour keeps a link to it. The node
	 * itself is not deleted from any collection holding it.
	 */
	public void remove() {
		for (CommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		parents.clear();
		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		successors.clear();
	}

	/**
	 * Returns the list sorted topologically, i.e. parents are before children. For the roots,
	 * the list is sorted by commit timestamp.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes) {
		List<CommitGraphNode> result = new ArrayList<>();
		// maps the given nodes to the number of parents that have not yet been processed
		Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();
		// Among nodes that are ready at the same time, the oldest comes first and the name breaks
		// ties, so the output is deterministic.
		Queue<CommitGraphNode> toBeProcessed = new PriorityQueue<>(
				Comparator.comparing(CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName));
		for (CommitGraphNode node : allNodes) {
			int parentCount = node.parents.size();
			parentCounts.put(node, parentCount);
			if (parentCount == 0) {
				toBeProcessed.add(node);
			}
		}
		while (!toBeProcessed.isEmpty()) {
			CommitGraphNode next = toBeProcessed.poll();
			result.add(next);
			for (CommitGraphNode successor : next.successors) {
				// A successor outside allNodes would never reach a count of zero, so this fails
				// early with a clear message.
				if (!parentCounts.containsKey(successor)) {
					CCSMAssert.fail("Could not resolve reference to node: " + successor);
				}
				// Each parent link decrements the count once. A successor listed twice needs two
				// decrements, matching its two parent entries.
				int parentCount = parentCounts.get(successor) - 1;
				parentCounts.put(successor, parentCount);
				if (parentCount == 0) {
					toBeProcessed.add(successor);
				}
			}
		}
		// Nodes on a cycle never reach a count of zero and are left out of the result, which makes
		// the sizes differ.
		if (result.size() != allNodes.size()) {
			logTopSortDebugInfoAndThrowAssertionError(result, allNodes);
		}
		return result;
	}

	/**
	 * Logs debug information for the top sort and throws an assertion error.
	 */
	private static void logTopSortDebugInfoAndThrowAssertionError(List<CommitGraphNode> result,
			Collection<CommitGraphNode> allNodes) throws AssertionError {
		// Only for diagnostics; this uses equals/hashCode, so nodes that compare equal can hide
		// each other here.
		HashSet<CommitGraphNode> difference = CollectionUtils
				.differenceSet(allNodes, result);
		LOGGER.error("Nodes that could not be sorted: " + difference);
		LOGGER.error("All Nodes: " + allNodes);
		LOGGER.error("Sorted result subset: " + result);
		CCSMAssert.fail(
				"Not all nodes could be top-sorted, which means that the input graph contained cycles!");
	}

	/**
	 * Replaces the successor with another successor in the successor-list.
	 */
	public void replaceSuccessor(CommitGraphNode originalSuccessor, CommitGraphNode newSuccessor) {
		// Uses the last occurrence, so only one entry is replaced when a node appears more than
		// once.
		int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");

		successors.set(toReplaceIndex, newSuccessor);
	}

	/** Replaces the parent with another parent in the parent-list. */
	public void replaceParent(CommitGraphNode originalParent, CommitGraphNode newParent) {
		int toReplaceIndex = parents.lastIndexOf(originalParent);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
		parents.set(toReplaceIndex, newParent);
	}

	/**
	 * One-directional; the successor's parent list is not updated.
	 */
	public void addSuccessor(CommitGraphNode successor) {
		this.successors.add(successor);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGraphNode)) {
			return false;
		}
		CommitGraphNode other = (CommitGraphNode) obj;
		// Parents and successors are ignored, so renaming a branch changes equality and the hash
		// code. Never rename while the node is a key in a hash-based collection.
		return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, getName());
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode " + "[name=" + name + ", branchName=" + branchName + ", parents=" +
				parents.stream().map(CommitGraphNode::getName).collect(Collectors.joining(", ")) + ']';
	}

	/**
	 * Copies the list, so later changes by the caller do not affect this node. Successor links of
	 * the new parents are not updated.
	 */
	public void setParents(List<CommitGraphNode> parents) {
		this.parents = new ArrayList<>(parents);
	}

	/**
	 * Removes one occurrence of node and puts in its place only the new parents not already present,
	 * in their given order, so no duplicates are introduced and the first parent stays first.
	 */
	public void replaceParent(CommitGraphNode node, List<CommitGraphNode> newParents) {
		int index = parents.indexOf(node);
		parents.remove(node);
		if (index < 0) {
			index = parents.size();
		}
		List<CommitGraphNode> toAdd = new ArrayList<>(new LinkedHashSet<>(newParents));
		toAdd.removeAll(parents);
		parents.addAll(index, toAdd);
	}

	/**
	 * Unlike replaceParent, this also removes the back link from the parent's successors.
	 */
	public void removeParent(CommitGraphNode node) {
		parents.remove(node);
		node.successors.remove(this);
	}

	/**
	 * Same as the parent variant: no duplicates, and the parents of the new successors are left
	 * untouched.
	 */
	public void replaceSuccessor(CommitGraphNode node, List<CommitGraphNode> newSuccessors) {
		successors.remove(node);
		successors.addAll(CollectionUtils.differenceSet(newSuccessors, successors));
	}

}
