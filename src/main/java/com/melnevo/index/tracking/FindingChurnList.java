package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class that contains the changes in findings in a project between two commits.
 *
 * The "removedFindings" list contains the findings that were removed, the "findingsRemovedInBranch" list the findings
 * that were removed in a branch.
 *
 * {@link #registerFindingsRemovedInBranch} filters the given branch findings out of "removedFindings" and adds them to
 * "findingsRemovedInBranch".
 */
@ExportToTypeScript
public class FindingChurnList extends CommitAssociatedObjectBase implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("addedFindings")
    private List<TrackedFinding> addedFindings;

    @JsonProperty("findingsAddedInBranch")
    private List<TrackedFinding> findingsAddedInBranch = new ArrayList<>();

    @JsonProperty("findingsInChangedCode")
    private List<TrackedFinding> findingsInChangedCode;

    @JsonProperty("removedFindings")
    private List<TrackedFinding> removedFindings;

    @JsonProperty("findingsRemovedInBranch")
    private List<TrackedFinding> findingsRemovedInBranch = new ArrayList<>();

    @JsonCreator
    public FindingChurnList(@JsonProperty("commit") CommitDescriptor commit) {
        // Starts with empty mutable lists so the add methods can append to them.
        this(commit, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Creates an instance with empty branch-related findings
     */
    FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
                     List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings) {
        super(commit);
        this.addedFindings = addedFindings;
        this.findingsInChangedCode = findingsInChangedCode;
        this.removedFindings = removedFindings;
    }

    /**
     * Takes the given lists as they are, without copying, so later changes to this object change
     * the caller's lists.
     */
    FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
                     List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
                     List<TrackedFinding> findingsAddedInBranch, List<TrackedFinding> findingsRemovedInBranch) {
        super(commit);
        this.addedFindings = addedFindings;
        this.findingsInChangedCode = findingsInChangedCode;
        this.removedFindings = removedFindings;
        this.findingsAddedInBranch = findingsAddedInBranch;
        this.findingsRemovedInBranch = findingsRemovedInBranch;
    }

    public UnmodifiableList<TrackedFinding> getAddedFindings() {
        return CollectionUtils.asUnmodifiable(addedFindings);
    }

    private UnmodifiableSet<String> getAddedFindingIds() {
        return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(addedFindings, TrackedFinding::getId));
    }

    /**
     * Returns the findings that were added in a feature branch
     */
    public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
        return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
    }

    public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
        return CollectionUtils.asUnmodifiable(findingsInChangedCode);
    }

    private UnmodifiableSet<String> getFindingInChangedCodeIds() {
        return CollectionUtils
                .asUnmodifiable(CollectionUtils.mapToSet(findingsInChangedCode, TrackedFinding::getId));
    }

    public UnmodifiableList<TrackedFinding> getRemovedFindings() {
        return CollectionUtils.asUnmodifiable(removedFindings);
    }

    private UnmodifiableSet<String> getRemovedFindingIds() {
        return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId));
    }

    /**
     * Returns the findings that were removed in a feature branch
     */
    public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
        return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
    }

    /**
     * Adds all given findings to the added findings list.
     */
    public void addAddedFindings(Collection<TrackedFinding> findings) {
        addedFindings.addAll(findings);
    }

    /**
     * Adds all given findings to the changed-code findings list.
     */
    public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
        findingsInChangedCode.addAll(findings);
    }

    /**
     * Adds a single finding to the removed findings.
     */
    public void addRemovedFinding(TrackedFinding finding) {
        removedFindings.add(finding);
    }

    /**
     * Adds all the given findings to the removed findings list.
     */
    public void addRemovedFindings(Collection<TrackedFinding> findings) {
        removedFindings.addAll(findings);
    }

    /**
     * Adds the given findings to the findings added in branch.
     */
    public void addFindingsAddedInBranch(Collection<TrackedFinding> findings) {
        findingsAddedInBranch.addAll(findings);
    }

    /**
     * Returns a copy of the given FindingChurnList with the given findings removed from all findings lists
     */
    public static FindingChurnList cloneWithRemovedFindings(FindingChurnList other, Set<String> findingIdsToRemove) {
        // Each list is copied before filtering, so the source object stays unchanged.
        List<TrackedFinding> newAdded = copyAndRemoveFindings(other.addedFindings, findingIdsToRemove);
        List<TrackedFinding> newRemoved = copyAndRemoveFindings(other.removedFindings, findingIdsToRemove);
        List<TrackedFinding> newChangedCodeFindings = copyAndRemoveFindings(other.findingsInChangedCode,
                findingIdsToRemove);
        List<TrackedFinding> newAddedInBranch = copyAndRemoveFindings(other.findingsAddedInBranch, findingIdsToRemove);
        List<TrackedFinding> newRemovedInBranch = copyAndRemoveFindings(other.findingsRemovedInBranch,
                findingIdsToRemove);
        return new FindingChurnList(other.getCommit(), newAdded, newChangedCodeFindings, newRemoved, newAddedInBranch,
                newRemovedInBranch);
    }

    private static List<TrackedFinding> copyAndRemoveFindings(List<TrackedFinding> findings,
            Set<String> findingIdsToRemove) {
        List<TrackedFinding> newList = new ArrayList<>(findings);
        newList.removeIf(finding -> findingIdsToRemove.contains(finding.getId()));
        return newList;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendFindingsList(builder, addedFindings, "Added");
        appendFindingsList(builder, findingsInChangedCode, "Changed");
        appendFindingsList(builder, removedFindings, "Removed");
        appendFindingsList(builder, findingsAddedInBranch, "Added in branch");
        appendFindingsList(builder, findingsRemovedInBranch, "Removed in branch");
        return builder.toString();
    }

    private static void appendFindingsList(StringBuilder builder, Collection<TrackedFinding> findings, String name) {
        builder.append(name + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);
        for (TrackedFinding finding : findings) {
            builder.append("  " + finding + StringUtils.LINE_SEPARATOR);
        }
    }

    /**
     * Registers findings that were removed in a branch.
     * <p>
     * The first findings of the given pairs are added to {@link #findingsRemovedInBranch}, the findings with the ids of
     * the second findings are removed from {@link #removedFindings}.
     *
     * @param findingsTrackedFromBranch pairs of (finding added to the findings removed in branch, finding whose id is
     *                                  removed from the removed findings)
     */
    public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
        // An empty input leaves both lists untouched.
        if (findingsTrackedFromBranch.isEmpty()) {
            return;
        }
        findingsRemovedInBranch.addAll(findingsTrackedFromBranch.extractFirstList());
        Set<String> idsToRemove = new HashSet<>(CollectionUtils.map(findingsTrackedFromBranch.extractSecondList(), TrackedFinding::getId));
        int oldSize = this.removedFindings.size();
        this.removedFindings = CollectionUtils.filter(this.removedFindings, finding -> !idsToRemove.contains(finding.getId()));
        // Each pair must remove exactly one entry from the removed findings. A second finding
        // whose id is missing, or two pairs sharing one id, fails the assertion after the lists
        // have already been changed.
        CCSMAssert.isTrue(findingsTrackedFromBranch.size() == oldSize - this.removedFindings.size(),
                "Tried to remove non-existent element!");
    }

    public Map<String, TrackedFinding> getAllFindings() {
        Map<String, TrackedFinding> allFindings = new HashMap<>();
        // When one id is in several lists, the later put wins. The removed findings are put last,
        // so their version of a finding takes precedence.
        getAddedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
        getFindingsAddedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
        getFindingsRemovedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
        getFindingsInChangedCode().forEach(finding -> allFindings.put(finding.getId(), finding));
        getRemovedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
        return allFindings;
    }

    /**
     * Reduces the given list of finding churn lists into a single finding churn list by adding them in ascending order.
     */
    public static Optional<FindingChurnList> aggregate(Collection<FindingChurnList> findingChurnLists) {
        // Duplicates must be dropped before the reduction, because aggregate asserts strictly
        // ascending order, and two lists that compare as equal would fail that check. Returns
        // empty when the collection holds no non-null lists.
        return findingChurnLists.stream()
                .filter(Objects::nonNull)
                .distinct() // drops duplicate churn lists
                .sorted()
                .reduce(FindingChurnList::aggregate);
    }

    /**
     * Adds the other finding churn list "FCL2" to this finding churn list "FCL1".
     * <p>
     * This addition is not arithmetic, but is done in the following way:
     * <p>
     * Let A* (C*,R*) denote the set of "added" ("changed", "removed") findings of churn list *.
     * Then the sum FCL2 + FCL1 is defined as (A* + C* + R*)
     * with A* = (A1-R2) U A2
     * C* = ((C2-A1) U C1) - R2 and
     * R* = (R1-A2) U (R2-A1).
     * <p>
     * Note: As the timestamp of FCL2 is later than FCL1, we only add items if the "later" operation take effect,
     * (e.g. finding from A1 was removed in R2 subsequently) and remove values that get added first (e.g. finding is not
     * "removed" when it was added afterwards in A2 and therefore only classified as "added"). This makes the order of
     * the operands important.
     */
    public FindingChurnList aggregate(FindingChurnList other) {
        // The argument must come strictly after this object in compareTo order. Equal lists are
        // rejected.
        CCSMAssert.isTrue(this.compareTo(other) < 0, "Sum of finding churn lists must be done in strictly ascending order defined by the compareTo function.");

        Map<String, TrackedFinding> trackedFindingsById = this.getAllFindings();
        // For ids known to both lists, the findings of the later list replace those of this one.
        trackedFindingsById.putAll(other.getAllFindings());

        Set<String> a1 = this.getAddedFindingIds();
        Set<String> c1 = this.getFindingInChangedCodeIds();
        Set<String> r1 = this.getRemovedFindingIds();
        Set<String> a2 = other.getAddedFindingIds();
        Set<String> c2 = other.getFindingInChangedCodeIds();
        Set<String> r2 = other.getRemovedFindingIds();

        // Example: finding x in A1 and in R2 is left out of A*. It is also left out of R*, because
        // R2-A1 drops it, so it vanishes from the result. A finding in R1 and in A2 ends up only
        // in A*.
        Set<String> a3 = CollectionUtils.unionSet(CollectionUtils.subtract(a1, r2), a2);
        Set<String> c3 = CollectionUtils.subtract(CollectionUtils.unionSet(CollectionUtils.subtract(c2, a1), c1), r2);
        Set<String> r3 = CollectionUtils.unionSet(CollectionUtils.subtract(r1, a2), CollectionUtils.subtract(r2, a1));

        // The result takes the later commit. It uses the constructor with empty branch lists, so
        // branch-added and branch-removed findings of both operands are not carried over.
        return new FindingChurnList(other.getCommit(), resolveTrackedFindings(a3, trackedFindingsById),
                resolveTrackedFindings(c3, trackedFindingsById),
                resolveTrackedFindings(r3, trackedFindingsById));
    }

    private static List<TrackedFinding> resolveTrackedFindings(Set<String> findingIds, Map<String, TrackedFinding> trackedFindingsById) {
        // The order of the result follows the set's iteration order, not the order of the input
        // lists.
        return findingIds.stream().map(trackedFindingsById::get).collect(Collectors.toList());
    }

    /**
     * Removes all resolved findings from the added, changed-code and added-in-branch lists. Removed findings are
     * kept.
     */
    public void removeResolvedFindings() {
        // A finding that is no longer alive still stays in the removed lists, including the
        // findings removed in a branch.
        addedFindings.removeIf(finding -> !finding.isAlive());
        findingsInChangedCode.removeIf(finding -> !finding.isAlive());
        findingsAddedInBranch.removeIf(finding -> !finding.isAlive());
    }

}
