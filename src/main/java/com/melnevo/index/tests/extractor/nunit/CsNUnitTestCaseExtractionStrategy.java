/*
 * Lists every method among the shallow entities that include preprocessor tokens and keeps those
 * carrying one of the three attribute names. For each kept method it builds the class chain, turns
 * the file's uniform path plus that chain and the method name into a test path, and lets
 * TestCaseExtractionUtils build TestDetails with the scheduling commit. Unlike some other
 * strategies, no separate test name string is built here. The result pairs come from that utility.
 */
package com.melnevo.index.tests.extractor.nunit;

import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.CsLanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Finds C# methods that carry an NUnit attribute and names each one below its file as the class
 * chain, then the method name.
 */
public class CsNUnitTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

    /**
     * Only these three exact names are passed to the attribute check.
     */
    private static final Set<String> TEST_ATTRIBUTE_NAMES = CollectionUtils
            .asHashSet("Test", "TestCase", "TestCaseSource");

    @Override
    public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
            CommitDescriptor schedulingCommit) {
        UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities,
                EShallowEntityType.METHOD);

        return methods.stream().filter(method ->
                                               CsLanguageFeatureParser.hasAnnotation(method, TEST_ATTRIBUTE_NAMES)
        ).map(methodEntity -> extractNameAndTestImplementation(tokenElementInfo, methodEntity, schedulingCommit))
                .collect(PairList.toPairList());
    }

    /**
     * The scheduling commit is passed through unchanged to the TestDetails builder.
     */
    private static Pair<String, TestDetails> extractNameAndTestImplementation(TokenElementInfo tokenElementInfo,
                                                                             ShallowEntity methodEntity,
                                                                             CommitDescriptor schedulingCommit) {
        String testMethodName = methodEntity.getName();
        String fullTestClassName = buildTestClassPathForMethod(methodEntity);
        UniformPath testPath = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
                fullTestClassName, testMethodName);
        return TestCaseExtractionUtils.buildTestUniformPathWithTestDetails(tokenElementInfo, testPath,
                schedulingCommit, methodEntity);
    }

    /**
     * Walks outward from the method's parent while each ancestor is a TYPE entity with subtype
     * "class". It stops at the first other ancestor, such as a namespace, or at the root.
     */
    private static String buildTestClassPathForMethod(ShallowEntity method) {
        ShallowEntity currentParent = method.getParent();
        StringBuilder testClassPath = new StringBuilder();

        while (currentParent != null && currentParent.getType() == EShallowEntityType.TYPE &&
                currentParent.getSubtype().equals("class")) {
            // Each step prepends "+" and then the name in front of it. For Outer containing Inner
            // containing M, the builder goes from "Inner+" to "Outer+Inner+".
            testClassPath.insert(0, "+");
            testClassPath.insert(0, currentParent.getName());
            currentParent = currentParent.getParent();
        }
        // Remove last +
        if (testClassPath.length() > 0) {
            testClassPath.deleteCharAt(testClassPath.length() - 1);
        }
        return testClassPath.toString();
    }

}
