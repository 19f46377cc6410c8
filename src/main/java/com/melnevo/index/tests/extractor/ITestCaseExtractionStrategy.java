package com.melnevo.index.tests.extractor;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Interface for extracting test information from source code.
 */
public interface ITestCaseExtractionStrategy {
	/**
	 * @return A {@link PairList} of test case uniform path and {@link TestDetails} pairs found in the {@link
	 * TokenElementInfo} object.
	 */
	PairList<String, TestDetails> extractTestCases(TokenElementInfo addedOrChangedFile,
												   CommitDescriptor schedulingCommit);
}
