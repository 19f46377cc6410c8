package com.melnevo.index.tests.extractor;

import com.melnevo.index.tests.extractor.cmockatest.CMockaTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.custom.CustomTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.googletest.GoogleTestCaseExtractionStrategy;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Factory to get strategy for extraction of test cases. The factory is responsible for deciding which strategies are to be used for a given
 * language.
 * E.g. for C++, the Google Test as well as CMocka framework strategies should be used, but C# (for instance) only requires the custom test case
 * extraction strategy.
 */
public class TestCaseExtractionStrategyFactory {

	/**
	 * Returns a list of {@link ITestCaseExtractionStrategy} that are to be used to extract test cases from files with corresponding language.
	 *  @param language language to return strategies for.
	 *  @param testDetectionPatterns patterns used by the custom test case extraction strategy.
	 */
	public static List<ITestCaseExtractionStrategy> getStrategies(ELanguage language,
			PairList<String, String> testDetectionPatterns) {
		// Copied into a mutable list because List.of results cannot be added to.
		List<ITestCaseExtractionStrategy> strategies = new ArrayList<>(getLanguageSpecificStrategies(language));
		// The custom strategy always runs last, for every language, including CPP.
		strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));
		return strategies;
	}

	private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(ELanguage language) {
		switch (language) {
			// Only C++ gets framework-specific strategies; every other language relies solely on
			// the custom patterns.
			case CPP:
				return List.of(new GoogleTestCaseExtractionStrategy(), new CMockaTestCaseExtractionStrategy());
			default:
				return List.of();
		}
	}
}
