/*
 * Extracts pytest and unittest tests by name prefix alone. Only the top-level entities of the file
 * are walked. A type entity counts as a class, and each of its direct children is checked with the
 * class name as context. A top-level method is checked with an empty class name. Every entity
 * whose name starts with the prefix yields exactly one test entry, with a uniform path and a name
 * built from the class and entity name.
 */
package com.melnevo.index.tests.extractor.pytest_unittest;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class PytestAndUnittestTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

    /**
     * The match uses a plain startsWith, so it is case-sensitive: "Test_foo" or "testfoo" is not
     * collected.
     */
    private static final String PYTEST_TEST_METHOD_PREFIX = "test_";

    @Override
    public PairList<String, TestImplementation> extractTestCases(TokenElementInfo tokenElementInfo) {
        PairList<String, TestImplementation> extractedTestCases = new PairList<>();
        List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();

        DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, tokenElementInfo.getUniformPath());

        // Classes contribute their test methods, top-level functions are checked directly
        for (ShallowEntity entity : entities) {
            // Entities of any other type at the top level are ignored, and nothing deeper than a
            // class's direct children is visited.
            if (entity.getType() == EShallowEntityType.TYPE) {
                extractedTestCases.addAll(extractTestCasesFromTestClass(tokenElementInfo, entity));
            } else if (entity.getType() == EShallowEntityType.METHOD) {
                extractedTestCases.addAll(extractTestCasesFromTestMethod(tokenElementInfo, "", entity));
            }
        }
        return extractedTestCases;
    }

    private static PairList<String, TestImplementation> extractTestCasesFromTestClass(TokenElementInfo tokenElementInfo,
                                                                                     ShallowEntity classEntity) {
        PairList<String, TestImplementation> result = new PairList<>();
        for (int i = 0; i < classEntity.getChildren().size(); i++) {
            // Children are matched by name only, not by type, so any direct child whose name has
            // the prefix is collected.
            result.addAll(extractTestCasesFromTestMethod(tokenElementInfo, classEntity.getName(),
                    classEntity.getChildren().get(i)));
        }
        return result;
    }

    private static PairList<String, TestImplementation> extractTestCasesFromTestMethod(
            TokenElementInfo tokenElementInfo, String testClassName, ShallowEntity testEntity) {
        PairList<String, TestImplementation> result = new PairList<>();

        // Adds at most one pair, and only when the entity's name matches.
        result.addIfPresent(extractTestCaseAlwaysUnparameterized(tokenElementInfo, testClassName, testEntity));

        return result;
    }

    private static Optional<Pair<String, TestImplementation>> extractTestCaseAlwaysUnparameterized(
            TokenElementInfo tokenElementInfo, String testClassName, ShallowEntity entity) {
        // Entities without a name, which return null, are skipped rather than causing a failure.
        if (entity.getName() != null && entity.getName().startsWith(PYTEST_TEST_METHOD_PREFIX)) {
            UniformPath testPath = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
                    testClassName, entity.getName());
            String testName = entity.getName();
            // Inside class TestFoo, test_bar becomes TestFoo, the separator, then test_bar. A
            // top-level function keeps just test_bar.
            if (!StringUtils.isEmpty(testClassName)) {
                testName = testClassName + UniformPathUtils.SEPARATOR + testName;
            }
            return Optional.of(
                    TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, tokenElementInfo,
                            testPath, entity));
        }
        return Optional.empty();
    }
}
