package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Class that encapsulates all logic for cross annotating data in the test gap outline. For a given method, it contains
 * the set of {@link ExecutedMethodIndex}es for the cross annotations and can check whether or not the method was
 * executed in one of them.
 * <p>
 * The invariant is that the executedMethodIndexes are only non-empty, if cross annotations are configured for the
 * assessed project.
 */
public class CrossAnnotator {

    private final List<ExecutedMethodIndex> executionIndexes;

    private final SchemaAwareStorageSystem projectStorageSystem;

    /** Checks whether another method info should be considered for the cross annotation of the assessed method */
    private final BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate;

    private CrossAnnotator(List<ExecutedMethodIndex> executionIndexes,
            SchemaAwareStorageSystem projectStorageSystem,
            BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate) {
        this.executionIndexes = executionIndexes;
        this.projectStorageSystem = projectStorageSystem;
        this.shouldBeConsideredForCrossAnnotationPredicate = shouldBeConsideredForCrossAnnotationPredicate;
    }

    /** Returns true, if the method was executed in any of the cross-annotations */
    public boolean isExecutedByCrossAnnotation(AssociatedMethodInfo methodInfo) throws StorageException {
        // With no cross-annotation indexes the expensive predecessor walk is skipped entirely.
        if (executionIndexes.isEmpty()) {
            return false;
        }

        AssociatedMethodInfo methodInfoForCrossAnnotation = createMethodInfoForCrossAnnotation(projectStorageSystem,
                methodInfo);
        return isExecuted(executionIndexes, methodInfoForCrossAnnotation);
    }

    /**
     * Returns all cross-annotation indices in which a given method was executed. This should only be called if it was
     * checked that the test was actually executed. Otherwise, it is an expensive operation that does not return any
     * meaningful data (when the method was not executed).
     */
    public List<ExecutedMethodIndex> getCrossAnnotationExecutedIndexesFor(AssociatedMethodInfo methodInfo)
            throws StorageException {
        List<ExecutedMethodIndex> results = new ArrayList<>();
        if (executionIndexes.isEmpty()) {
            return results;
        }
        AssociatedMethodInfo methodInfoForCrossAnnotation = createMethodInfoForCrossAnnotation(projectStorageSystem,
                methodInfo);

        for (ExecutedMethodIndex index : executionIndexes) {
            if (index.isMethodExecuted(methodInfoForCrossAnnotation)) {
                results.add(index);
            }
        }
        return results;
    }

    /**
     * The resulting key set holds the method's own entry key plus the keys gathered from it and
     * its accepted predecessors.
     */
    private AssociatedMethodInfo createMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
            AssociatedMethodInfo methodInfo) throws StorageException {
        Set<String> crossAnnotationKeys = new HashSet<>();
        recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, methodInfo, methodInfo,
                projectStorageSystem);

        return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
    }

    /** Returns true if the given method info was executed in any of the provided execution indices */
    private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo)
            throws StorageException {
        for (ExecutedMethodIndex index : executionIndexes) {
            if (index.isMethodExecuted(methodInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively adds cross annotation information from all predecessors, if necessary<br>
     * This method is used when cross annotation coverage is collected for each method separately. It adds
     * {@link AssociatedMethodInfo#getCrossAnnotationKeys()} of all predecessors to
     * {@link AssociatedMethodInfo#getCrossAnnotationKeys()} of current method info. However, if some predecessor was
     * not updated after the method which executes cross annotations is updated (in this context, after the assessed
     * method is updated), then execution of this predecessor should not be accounted
     */
    private void recursivelyAddRelevantCrossAnnotationsFromPredecessors(Set<String> crossAnnotationKeys,
            AssociatedMethodInfo assessedMethod, AssociatedMethodInfo currentChild,
            SchemaAwareStorageSystem projectStorage) throws StorageException {
        // The predicate is checked for the assessed method itself as well, so if it fails there
        // the key set stays empty.
        if (currentChild == null || !shouldBeConsideredForCrossAnnotationPredicate.test(assessedMethod, currentChild)) {
            return;
        }

        // A predecessor reached along several paths adds the same keys again, which the set
        // absorbs, but its own predecessors are still visited again.
        crossAnnotationKeys.add(
                ExecutedMethodIndex.makeMethodEntryKey(currentChild.getUniformPath(), currentChild));
        if (currentChild.getCrossAnnotationKeys() != null) {
            crossAnnotationKeys.addAll(currentChild.getCrossAnnotationKeys());
        }
        // Recursion ends only where no predecessor is returned or the predicate fails.
        List<AssociatedMethodInfo> predecessors = currentChild.calculatePredecessors(projectStorage);
        for (AssociatedMethodInfo predecessor : predecessors) {
            recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, assessedMethod,
                    predecessor, projectStorage);
        }
    }

    /**
     * Creates the cross annotator instance for the given lastCommitToIssueTimestamp, which is the cutoff for the
     * predecessors that are considered.
     */
    public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> executionIndexes,
            SchemaAwareStorageSystem projectStorageSystem, long lastCommitToIssueTimestamp) {
        // Only predecessors updated at or after the issue's last commit timestamp count; equal
        // timestamps are included.
        return new CrossAnnotator(executionIndexes, projectStorageSystem,
                (assessedMethod, predecessor) -> predecessor.getLastInfoUpdateCommit()
                        .getTimestamp() >= lastCommitToIssueTimestamp);
    }

    /**
     * Creates the cross annotator instance for "regular" requests (non-issue-based).
     */
    public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> executionIndexes,
            SchemaAwareStorageSystem projectStorageSystem) {
        // Only predecessors updated no earlier than the assessed method count, so older executions
        // do not cover its newer code.
        return new CrossAnnotator(executionIndexes, projectStorageSystem,
                (assessedMethod, predecessor) -> predecessor.getLastInfoUpdateCommit()
                        .getTimestamp() >= assessedMethod.getLastInfoUpdateCommit().getTimestamp());
    }

    /**
     * Returns true if cross annotation indices are actually present.
     */
    public boolean hasCrossAnnotationIndices() {
        return !executionIndexes.isEmpty();
    }
}
