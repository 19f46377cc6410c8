/*
 * Builds test execution data for one test. The test-to-methods index gives the ids of the methods
 * the test covered in the chosen partitions, and the method id index turns them into locations.
 * DataRetrieverUtils then combines method infos with those locations. Depending on
 * showOnlyExecutedMethods, method infos are loaded either only for the covered locations or for
 * all recorded methods, so uncovered methods can also be listed.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * ITgaDataRetriever which fetches the data that is covered by one specific test.
 */
public class SingleTestDataRetriever implements ITgaDataRetriever {

    private final MethodInfoIndex methodInfoIndex;

    private final CrossAnnotator crossAnnotator;

    private final UniformPath pathToTest;

    private final List<String> partitions;

    private final MethodIdIndex methodIdIndex;

    private final TestsToMethodsMapIndex testsToMethodsMapIndex;

    private final ExtendedResourceTypeIndex extendedResourceTypeIndex;

    /**
     * When true, only infos of methods the test covered are used; when false, all recorded method
     * infos are passed on together with the covered locations.
     */
    private final boolean showOnlyExecutedMethods;

    public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex,
                                   CrossAnnotator crossAnnotator,
                                   UniformPath pathToTest,
                                   List<String> partitions,
                                   MethodIdIndex methodIdIndex,
                                   TestsToMethodsMapIndex testsToMethodsMapIndex,
                                   ExtendedResourceTypeIndex extendedResourceTypeIndex,
                                   boolean showOnlyExecutedMethods) {
        this.methodInfoIndex = methodInfoIndex;
        this.crossAnnotator = crossAnnotator;
        this.pathToTest = pathToTest;
        this.partitions = partitions;
        this.methodIdIndex = methodIdIndex;
        this.testsToMethodsMapIndex = testsToMethodsMapIndex;
        this.extendedResourceTypeIndex = extendedResourceTypeIndex;
        this.showOnlyExecutedMethods = showOnlyExecutedMethods;
    }

    @Override
    public UnassessedTestGapData fetchData() throws StorageException {
        // Coverage is looked up only for the given partitions; the resolved locations serve both
        // as the info lookup keys and as the covered set.
        Set<MethodId> methodIdsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest, partitions);
        List<MethodLocation> methodsCoveredByTest = methodIdIndex.getMethodLocations(methodIdsCoveredByTest);
        long testTimestamp = Long.MAX_VALUE; // we don't care about the "last execution" of method during test-info
        // calculation => mark all methods as executed
        if (showOnlyExecutedMethods) {
            // Cross annotation keys are requested only if the annotator has indexes that can use
            // them.
            boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
            Set<AssociatedMethodInfo> methodInfosCoveredByTest = methodInfoIndex
                    .getAssociatedMethodInfosForExactPathsAndRegions(methodsCoveredByTest,
                            includeCrossAnnotationInformation);
            // Both branches pass the same covered locations and Long.MAX_VALUE timestamp; they
            // differ only in which method infos are combined with them.
            return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest, methodsCoveredByTest, testTimestamp,
                    crossAnnotator, extendedResourceTypeIndex);
        } else {
            // Fetch all methodinfos ever recorded
            List<AssociatedMethodInfo> allMethodInfos = methodInfoIndex.getMethodInfosForPathPrefix("");
            return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos, methodsCoveredByTest, testTimestamp,
                    crossAnnotator, extendedResourceTypeIndex);
        }
    }
}
