/*
 * Chooses the test case extraction strategies that run on one file of a given language: a fixed
 * set of framework strategies for that language, then one strategy built from the configured
 * custom detection patterns. Each call returns a new mutable list.
 */
package com.melnevo.index.tests.extractor;

import com.melnevo.index.tests.extractor.cmockatest.CMockaTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.custom.CustomTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.googletest.GoogleTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.junit.JUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.nunit.CsNUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.pytest_unittest.PytestAndUnittestTestCaseExtractionStrategy;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

public class TestCaseExtractionStrategyFactory {

	/** Creates a list of all test case extraction strategies */
	public static List<ITestCaseExtractionStrategy> getStrategies(ELanguage language,
																  PairList<String, String> testDetectionPatterns) {
		// copy into a mutable list, as the custom strategy is added below
		List<ITestCaseExtractionStrategy> strategies =
				new ArrayList<>(getLanguageSpecificStrategies(language));
		// Added after the language strategies, so it also runs for languages without dedicated
		// framework support and is always last in the list.
		strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));
		return strategies;
	}

	private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(ELanguage language) {
		return switch (language) {
			case CPP -> List.of(new GoogleTestCaseExtractionStrategy(),
					new CMockaTestCaseExtractionStrategy());
			case PYTHON -> List.of(new PytestAndUnittestTestCaseExtractionStrategy());
			case JAVA -> List.of(new JUnitTestCaseExtractionStrategy());
			case CS -> List.of(new CsNUnitTestCaseExtractionStrategy());
			// Any other language gets no framework strategy; getStrategies still copies this
			// immutable empty list, so its later add works.
			default -> List.of();
		};
	}

}
