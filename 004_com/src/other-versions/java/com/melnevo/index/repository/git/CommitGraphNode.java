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
 * Abstract base class Commit Graph nodes
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the local branch that this commit points to, or <code>null</code> if the commit is no head (i.e. it
	 * is intermediate commit). This can also be null, if the commit was found in multiple remote branches which is
	 * unsupported and hence it is pointing to no unique branch
	 */
	@JsonProperty("branchName")
	protected String branchName;

	/** The unique name of the node (depending on the commit graph this is either the SHA-1 or a SVN revision). */
	@JsonProperty("name")
	private final String name;

	/**
	 * The parents of this commit (i.e. who was the mainline ancestor of this node). Is empty, if this is the initial
	 * root commit. {@link #resolve} will ensure that it is always set if possible.
	 */
	@JsonIgnore
	protected List<CommitGraphNode> parents = new ArrayList<>();

	/**
	 * The successors of this commit (i.e. who was the mainline descendant of this commit). Can be empty, if this
	 * commit is the head commit on a branch. Is populated in {@link #resolve}, if possible.
	 */
	@JsonIgnore
	protected List<CommitGraphNode> successors = new ArrayList<>();

	public CommitGraphNode(String name) {
		this.name = name;
	}

	/** The unique name of the node (depending on the commit graph this is either the SHA-1 or a SVN revision). */
	public String getName() {
		return name;
	}

	/** Get the time when the commit was committed. */
	public abstract long getCommitTimestamp();

	/** Get the commit message of a commit. */
	public abstract String getCommitMessage();

	/** Get the JGit commit associated with this node. */
	public abstract RevCommit getCommit();

	/** Get the git object id that this node is representing. */
	public abstract AnyObjectId getCommitId();

	/**
	 * Resolves the referenced nodes of this node (parent and successor) from the given set of nodes by their name. If
	 * the reference nodes where unparsed branch tags that were removed from the set of nodes, the branch information is
	 * set from parsed references.
	 */
	public abstract void resolve(Map<String, CommitGraphNode> allParsedNodes, Map<String, String> remoteBranches);

	/**
	 * The name of the local branch that this commit points to, or <code>null</code> if the commit is no head (i.e. it
	 * is intermediate commit). This can also be null, if the commit was found in multiple remote branches which is
	 * unsupported and hence it is pointing to no unique branch.
	 */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns <code>true</code> when this node has a initialized {@link #branchName} field, which means that this node
	 * is either a head node of a branch or points to the branch point via a pseudo-empty commit.
	 */
	public boolean hasBranchNameSet() {
		// An empty branch name counts as unset, just like null.
		return !StringUtils.isEmpty(branchName);
	}

	/**
	 * Returns <code>true</code> when this node has {@link #hasBranchNameSet()} returns <code>true</code> and has the
	 * {@link #branchName} field set to a value other than the given parameter.
	 */
	public boolean hasBranchNameSetToOtherThan(String allowedBranchName) {
		// hasBranchNameSet runs first, so branchName is non-null when equals is called.
		return hasBranchNameSet() && !branchName.equals(allowedBranchName);
	}

	/**
	 * Returns <code>true</code> when this node has {@link #hasBranchNameSet()} returns <code>false</code> or has the
	 * {@link #branchName} field set to the given parameter, which is most often the name of the main branch of the
	 * repository.
	 */
	public boolean isBranchNameUnsetOrEqualTo(String allowedBranchName) {
		return !hasBranchNameSet() || branchName.equals(allowedBranchName);
	}

	/** Sets the name of the branch this commit points to. */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	@Override
	public int compareTo(CommitGraphNode other) {
		// This orders by name only, while equals also compares branchName. Two nodes with the same
		// name but different branches compare as 0 without being equal, so sorted sets would keep
		// only one of them.
		return getName().compareTo(other.getName());
	}

	/** Can return <code>null</code>, if this is the root node. */
	public CommitGraphNode getFirstParent() {
		if (parents.isEmpty()) {
			return null;
		}
		// Index 0 is the first parent. Parent order is whatever resolve, setParents or the replace
		// methods left in the list.
		return parents.get(0);
	}

	public UnmodifiableList<CommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	public List<CommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	public boolean isRoot() {
		return parents.isEmpty();
	}

	/**
	 * Returns if this commit node represents the head commit of its branch. This is often a separate pseudo CommitNode
	 * without file modifications.
	 */
	public boolean isHead() {
		if (!hasBranchNameSet()) {
			// if the branch name is not set, then the branch has either been pruned by developers or was not returned by
			// Git.
			// In that case, we still consider non-successor commits as heads, as they point to the head position of the
			// branch.
			return successors.isEmpty();
		}
		// if the branch name was set, then we only consider commits without successors or with a successor that is on a
		// different branch as a head commit.
		return successors.stream().allMatch(successor -> successor.hasBranchNameSetToOtherThan(branchName));
	}

	/**
	 * Returns if this commit node represents a merge commit (i.e. more than one parent).
	 */
	public boolean isMerge() {
		return parents.size() > 1;
	}

	/**
	 * Removes this node from the commit graph. Updates parents and successors accordingly, but does not update child
	 * node names, etc. (this is the responsibility of sub-classes!)
	 */
	public void remove() {
		// List.remove drops the first element that is equal by branch name and name, which may be
		// another instance than this one.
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
	 * Sorts the given set of nodes in a topological order using Kahn's algorithm.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes) {
		List<CommitGraphNode> result = new ArrayList<>();

		// number of remaining parent nodes (i.e. not yet returned) per node
		Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();

		// Predictable order is important here to ensure deterministic results.
		// We iterate by timestamp, with a secondary ordering on the node name.
		Queue<CommitGraphNode> toBeProcessed = new PriorityQueue<>(
				Comparator.comparing(CommitGraphNode::getCommitTimestamp)
						.thenComparing(CommitGraphNode::getName));

		// Parent counts are keyed by identity, so distinct nodes with equal name and branch are
		// counted separately.
		for (CommitGraphNode node : allNodes) {
			// The count includes duplicate parent entries, so each duplicate must have a matching
			// successor entry for the count to reach zero.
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
				// A successor that is not in allNodes has no count and fails here.
				if (!parentCounts.containsKey(successor)) {
					CCSMAssert.fail("Could not resolve reference to node: " + successor);
				}
				int parentCount = parentCounts.get(successor) - 1;
				parentCounts.put(successor, parentCount);
				if (parentCount == 0) {
					toBeProcessed.add(successor);
				}
			}
		}

		// A cycle or a parent outside allNodes keeps some counts above zero. For example, if A and
		// B are each other's only parent, neither is queued and the result stays empty.
		if (result.size() != allNodes.size()) {
			logTopSortDebugInfoAndThrowAssertionError(result, allNodes);
		}

		return result;
	}

	/**
	 * Logs information for debugging issues with the top-sort of the git commit graph, throws an
	 * {@link AssertionError}.
	 */
	private static void logTopSortDebugInfoAndThrowAssertionError(List<CommitGraphNode> result,
			Collection<CommitGraphNode> allNodes) throws AssertionError {
		HashSet<CommitGraphNode> difference = CollectionUtils.differenceSet(allNodes, result);
		LOGGER.error("Nodes that could not be sorted: " + difference);
		LOGGER.error("All Nodes: " + allNodes);
		LOGGER.error("Sorted result subset: " + result);
		CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
	}

	public void replaceSuccessor(CommitGraphNode originalSuccessor, CommitGraphNode newSuccessor) {
		// If the node is listed more than once, the last occurrence is replaced. Only this list
		// changes, so the other side of the link has to be updated by the caller.
		int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");
		successors.set(toReplaceIndex, newSuccessor);
	}

	public void replaceParent(CommitGraphNode originalParent, CommitGraphNode newParent) {
		int toReplaceIndex = parents.lastIndexOf(originalParent);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
		parents.set(toReplaceIndex, newParent);
	}

	public void addSuccessor(CommitGraphNode successor) {
		successors.add(successor);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGraphNode other)) {
			return false;
		}
		// Equality and hash depend on the mutable branchName. Calling setBranchName on a node
		// stored in a hash-based collection makes it unfindable there.
		return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, getName());
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [name=" + name + ", branchName=" + branchName + ", parents="
				+ parents.stream().map(CommitGraphNode::getName).collect(Collectors.joining(", ")) + "]";
	}

	public void setParents(List<CommitGraphNode> parents) {
		// The list is copied, so later changes to the argument do not affect this node. The new
		// parents' successor lists are not touched.
		this.parents = new ArrayList<>(parents);
	}

	public void replaceParent(CommitGraphNode node, List<CommitGraphNode> newParents) {
		int index = parents.indexOf(node);
		parents.remove(node);
		if (index < 0) {
			index = parents.size();
		}
		// Duplicates and existing parents are skipped. The new parents keep the order of
		// newParents and take the position of the removed node, so getFirstParent is preserved.
		List<CommitGraphNode> toAdd = new ArrayList<>(new LinkedHashSet<>(newParents));
		toAdd.removeAll(parents);
		parents.addAll(index, toAdd);
	}

	public void removeParent(CommitGraphNode node) {
		parents.remove(node);
		// Unlike the replace methods, this unlinks both sides.
		node.successors.remove(this);
	}

	public void replaceSuccessor(CommitGraphNode node, List<CommitGraphNode> newSuccessors) {
		successors.remove(node);
		successors.addAll(CollectionUtils.differenceSet(newSuccessors, successors));
	}
}
