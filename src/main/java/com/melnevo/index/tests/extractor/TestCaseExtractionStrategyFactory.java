package com.melnevo.index.tests.extractor;

import com.melnevo.index.tests.extractor.cmockatest.CMockaTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.custom.CustomTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.googletest.GoogleTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.junit.JUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksClassBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksFunctionBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.nunit.CsNUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.pytest_unittest.PytestAndUnittestTestCaseExtractionStrategy;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Contains all {@link ITestCaseExtractionStrategy}s
 */
public class TestCaseExtractionStrategyFactory {

    /**
     * Returns the language specific strategies for the given language, followed by the custom strategy.
     */
    public static List<ITestCaseExtractionStrategy> getStrategies(ELanguage language, PairList<String,
            String> testDetectionPatterns) {

        // The language-specific strategies come first, so the custom strategy added below always
        // runs last. The list is copied into an ArrayList because the List.of results returned
        // below cannot be modified.
        List<ITestCaseExtractionStrategy> strategies = new ArrayList<>(getLanguageSpecificStrategies(language));

        // ensures that this custom strategy also is applied for unsupported languages
        strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));

        // Never empty: even for an unsupported language this holds the custom strategy alone.
        return strategies;
    }

    /**
     * Returns all {@link ITestCaseExtractionStrategy} instances that are specific for the given language
     */
    private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(ELanguage language) {
        // NOTE: When adding a new strategy, ensure that the order of item follows the most → least specific principle
        // of the strategy.
        switch (language) {
            // GoogleTest is tried before CMocka, following the most to least specific order noted
            // above.
            case CPP:
                return List.of(
                        new GoogleTestCaseExtractionStrategy(),
                        new CMockaTestCaseExtractionStrategy()
                );
            case PYTHON:
                return List.of(
                        new PytestAndUnittestTestCaseExtractionStrategy()
                );
            case JAVA:
                return List.of(
                        new JUnitTestCaseExtractionStrategy()
                );
            case CS:
                return List.of(
                        new CsNUnitTestCaseExtractionStrategy()
                );
            // The class-based strategy comes before the function-based one, following the same
            // specificity order.
            case MATLAB:
                return List.of(
                        new MathWorksClassBasedTestCaseExtractionStrategy(),
                        new MathWorksFunctionBasedTestCaseExtractionStrategy()
                );
            // Other languages get no language-specific strategy and rely on the custom patterns
            // only.
            default:
                return List.of();
        }
    }

}
