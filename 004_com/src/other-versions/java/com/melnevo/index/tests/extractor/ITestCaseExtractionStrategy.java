package com.melnevo.index.tests.extractor;

import com.melnevo.index.testimpact.TestImplementation;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Strategy for test case extraction for a single language.
 */
public interface ITestCaseExtractionStrategy {

	/**
	 * Extracts all test cases of a TokenElementInfo.
	 *
	 * @param tokenElementInfo is used for test extraction.
	 * @return A tuple list where the key is the test uniform path and the value is the according test implementation.
	 */
	PairList<String, TestImplementation> extractTestCases(
			TokenElementInfo tokenElementInfo);
}
