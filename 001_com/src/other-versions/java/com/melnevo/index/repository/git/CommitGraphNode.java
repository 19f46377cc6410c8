package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A node in a Git commit graph. This only contains the information needed to properly connect the nodes (e.g. as a
 * child/parent relation).
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the branch on which this commit occurred. */
	@JsonProperty("branchName")
	protected String branchName;

	/**
	 * Graph links are excluded from both XStream and Jackson serialization; they are rebuilt
	 * through resolve after loading.
	 */
	@XStreamOmitField
	@JsonIgnore
	protected List<CommitGraphNode> parents = new ArrayList<>();

	@XStreamOmitField
	@JsonIgnore
	protected List<CommitGraphNode> successors = new ArrayList<>();
	
	@JsonProperty("name")
	private final String name;

	/**
	 * The name is the commit hash and, together with the branch name, defines equality and
	 * hashing.
	 */
	public CommitGraphNode(String name) {
		this.name = name;
	}

	/** Returns the name of the commit, i.e. the commit's unique identifier (hash). */
	public String getName() {
		return this.name;
	}

	/** Returns the timestamp of the commit. */
	public abstract long getCommitTimestamp();
	
	/** Returns the commit message */
	public abstract String getCommitMessage();

	/** Returns the commit of this component */
	public abstract RevCommit getCommit();
	
	/** Returns the JGit {@link AnyObjectId} identifying the commit. */
	public abstract AnyObjectId getCommitId();

	/** Resolves all associated components from the given map by their unique name. */
	public abstract void resolve(
			Map<String, CommitGraphNode> nodesByNameSanitized, Map<String, String> branchNamesByName);

	/** Returns the name of the branch on which this commit occurred. */
	public String getBranchName() {
		return this.branchName;
	}

	/**
	 * Returns <code>true</code> if this commit graph node has a non-empty branch name, otherwise
	 * <code>false</code>.
	 */
	public boolean hasBranchNameSet() {
		return !StringUtils.isEmpty(branchName);
	}

	/**
	 * Returns <code>true</code> if this commit graph node is from a different branch, otherwise
	 * <code>false</code>.
	 */
	public boolean hasBranchNameSetToOtherThan(String allowedBranchName) {
		// An unset branch name never counts as "other", so such nodes are treated as belonging to
		// every branch.
		return hasBranchNameSet() && !branchName.equals(allowedBranchName);
	}

	/**
	 * Returns <code>true</code> if this commit graph node either has no branch set, or if its branch corresponds to
	 * <code>allowedBranchName</code>.
	 */
	public boolean isBranchNameUnsetOrEqualTo(String allowedBranchName) {
		return !hasBranchNameSet() || branchName.equals(allowedBranchName);
	}

	/**
	 * Sets the branch name for this commit graph node.
	 */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Orders by name only, while equals also compares the branch, so two nodes can compare as 0
	 * without being equal.
	 */
	@Override
	public int compareTo(CommitGraphNode o) {
		return getName().compareTo(o.getName());
	}

	/**
	 * Returns the first parent of this commit. Returns <code>null</code> if there is no parent.
	 */
	public CommitGraphNode getFirstParent() {
		if (parents.isEmpty()) {
			return null;
		}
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

    /** Returns <code>true</code> if no other graph nodes
	 * exist which list this component as parent from the given branch */
	public boolean isHead() {
		if (!hasBranchNameSet()) {
			// without a branch name, all nodes without successors are considered heads
			return successors.isEmpty();
		}
		// A node with a branch is still a head if all its successors lie on other branches; with
		// no successors the check is vacuously true.
		return successors.stream().allMatch(successor -> successor.hasBranchNameSetToOtherThan(branchName));
	}

	/** Returns <code>true</code> if this commit is a merge commit. */
	public boolean isMerge() {
		return parents.size() > 1;
	}

	/**
	 * Removes this component from the graph. Updates all parent pointers of successor components, and all successor
	 * pointer of parent components. After removing this component from the graph its lists are empty.
	 */
	public void remove() {
		// healing the parent nodes with respect to this component
		for (CommitGraphNode parent : parents) {
			// List removal uses equals, so an equal node with the same name and branch can be
			// removed in place of this exact instance.
			parent.successors.remove(this);
		}
		parents.clear();

		// healing the successor nodes with respect to this component
		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		successors.clear();
	}

	/**
	 * Top sorts a list of git repository components into the given list.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes) {
		List<CommitGraphNode> result = new ArrayList<>();
		// Identity keys keep distinct nodes apart even when equals treats them as the same name
		// and branch.
		Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();

		// Implementation of Kahn's algorithm
		Queue<CommitGraphNode> toBeProcessed = new PriorityQueue<>(Comparator.comparing(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName));

		for (CommitGraphNode node : allNodes) {
			// A node listing the same parent twice needs that parent's successor entry visited
			// twice to reach 0.
			int parentCount = node.parents.size();
			parentCounts.put(node, parentCount);
			if (parentCount == 0) {
				// Ordering the queue by timestamp, then by name, makes the output deterministic;
				// older roots come first.
				toBeProcessed.add(node);
			}
		}

		while (!toBeProcessed.isEmpty()) {
			CommitGraphNode next = toBeProcessed.poll();
			result.add(next);

			for (CommitGraphNode successor : next.successors) {
				// Every successor must be part of allNodes, otherwise the graph links point
				// outside the given set.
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

		// Leftover nodes keep a positive parent count, which happens only with a cycle or with a
		// parent outside allNodes.
		if (result.size() != allNodes.size()) {
			logTopSortDebugInfoAndThrowAssertionError(result, allNodes);
		}
		return result;
	}

	private static void logTopSortDebugInfoAndThrowAssertionError(List<CommitGraphNode> result,
			Collection<CommitGraphNode> allNodes) throws AssertionError {
		HashSet<CommitGraphNode> difference = CollectionUtils.differenceSet(allNodes, result);
		LOGGER.error("Nodes that could not be sorted: " + difference);
		LOGGER.error("All Nodes: " + allNodes);
		LOGGER.error("Sorted result subset: " + result);
		CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
	}

	/**
	 * Replaces the last occurrence of a successor
	 */
	public void replaceSuccessor(CommitGraphNode originalSuccessor, CommitGraphNode newSuccessor) {
		// Only the last occurrence is replaced, so with duplicate links the earlier entries stay
		// unchanged.
		int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");
		successors.set(toReplaceIndex, newSuccessor);
	}
	
	/**
	 * Replaces the last occurrence of a parent
	 */
	public void replaceParent(CommitGraphNode originalParent, CommitGraphNode newParent) {
		int toReplaceIndex = parents.lastIndexOf(originalParent);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
		parents.set(toReplaceIndex, newParent);
	}

	/**
	 * Adds a successor component
	 */
	public void addSuccessor(CommitGraphNode successor) {
		successors.add(successor);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGraphNode)) {
			return false;
		}
		CommitGraphNode other = (CommitGraphNode) obj;
		return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.branchName, this.getName());
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [name=" + name + ", branchName=" + branchName + "]";
	}

	/** Sets parents to be exactly the given parents. */
	public void setParents(List<CommitGraphNode> parents) {
		// Copies the list, so later changes by the caller do not affect this node, and the
		// reverse.
		this.parents = new ArrayList<>(parents);

	}

	/**
	 * Removes the given node from {@link #parents} and puts in its place the given newParents that are not yet parents.
	 */
	public void replaceParent(CommitGraphNode node, List<CommitGraphNode> newParents) {
		// Removes only the first occurrence; new parents already present are not added again.
		int index = this.parents.indexOf(node);
		this.parents.remove(node);
		if (index < 0) {
			index = this.parents.size();
		}
		List<CommitGraphNode> toAdd = new ArrayList<>(new LinkedHashSet<>(newParents));
		toAdd.removeAll(this.parents);
		this.parents.addAll(index, toAdd);
	}

	/**
	 * Removes a parent and in the opposite direction also a successor.
	 */
	public void removeParent(CommitGraphNode node) {
		this.parents.remove(node);
		node.successors.remove(this);
	}

	/**
	 * Removes the given node from {@link #successors} and appends the given newSuccessors that are not yet
	 * successors.
	 */
	public void replaceSuccessor(CommitGraphNode node, List<CommitGraphNode> newSuccessors) {
		this.successors.remove(node);
		this.successors.addAll(CollectionUtils.differenceSet(newSuccessors, successors));
	}
}
