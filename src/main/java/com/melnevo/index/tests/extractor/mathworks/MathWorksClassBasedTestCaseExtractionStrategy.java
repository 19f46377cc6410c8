package com.melnevo.index.tests.extractor.mathworks;

import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.MatlabLanguageFeatureParser;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts test cases from Matlab code that follows the class-based unit testing pattern.
 *
 * <h2>Supported Pattern (class-based unit tests)</h2>
 * <pre>{@code
 * classdef TestSimpleClass < matlab.unittest.TestCase
 *     methods (Test)
 *         function testDemo(testCase)
 *             expected = [1 1 2 3 5 8];
 *             actual = fibonacci(6);
 *             testCase.verifyEqual(expected,actual);
 *         end
 *     end
 * end
 * }</pre>
 */
public class MathWorksClassBasedTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
			CommitDescriptor schedulingCommit) {
		// Only classes with a parent class are scanned, then only their "methods (Test)" blocks,
		// then only methods taking testCase; anything else in the file yields no test case, so a
		// file without such a class gives an empty list.
		PairList<String, TestDetails> testCases = new PairList<>();

		// Each extracted test case name consists of the class name and the test
		// method name, joined by the uniform path separator.

		List<ShallowEntity> unitTestClasses = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens().stream()
				.filter(MathWorksClassBasedTestCaseExtractionStrategy::isChildClass).toList();
		// Class name comes from the class entity, not the file, so each class in the file prefixes
		// its own test names.
		for (ShallowEntity unitTestClass : unitTestClasses) {
			List<ShallowEntity> testMethodsBlocks = unitTestClass.getChildren().stream()
					.filter(MathWorksClassBasedTestCaseExtractionStrategy::isTestMethodsBlock).toList();
			for (ShallowEntity methodsBlock : testMethodsBlocks) {
				List<ShallowEntity> testFunctions = methodsBlock.getChildren().stream()
						.filter(MathWorksClassBasedTestCaseExtractionStrategy::isTestFunction).toList();
				// Duplicate function names in one class are not filtered; each is added as its own
				// pair.
				for (ShallowEntity functionEntity : testFunctions) {
					testCases.add(
							extractNameAndTestImplementation(unitTestClass.getName(), tokenElementInfo, functionEntity,
									schedulingCommit));
				}
			}
		}
		return testCases;
	}

	/**
	 * A class is relevant for class-based unit tests if it is a child class.
	 * In other words, the class needs to inherit from a parent class (such as
	 * matlab.unittest.TestCase).
	 */
	private static boolean isChildClass(ShallowEntity entity) {
		// Subtype is compared as a plain string, so the check depends on the parser producing
		// exactly "class".
		if (!entity.getSubtype().equals("class")) {
			return false;
		}
		// An empty token list means the classdef has no "<" clause, e.g. a plain value class,
		// which cannot be a unit test class.
		List<IToken> parentClassTokens = MatlabLanguageFeatureParser.extractParentClassTokens(entity);
		return !parentClassTokens.isEmpty();
	}

	/**
	 * A methods block is only relevant for test cases when the methods block is conditional on the
	 * attribute Test. In other words, it must be a "methods (Test)"-block.
	 */
	private static boolean isTestMethodsBlock(ShallowEntity entity) {
		if (!entity.getSubtype().equals("methods")) {
			return false;
		}
		// This matches a methods block whose attribute list contains Test, such as "methods
		// (Test)".
		return MatlabLanguageFeatureParser.containsInputParameter(entity, "Test");
	}

	/**
	 * A block of code is only relevant as a test function if it is a method.
	 * In other words, it must be a "function(testCase)"-block.
	 */
	private static boolean isTestFunction(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		// A method without a testCase parameter, such as a helper inside the Test block, is
		// skipped.
		return MatlabLanguageFeatureParser.containsInputParameter(entity, "testCase");
	}

	/**
	 * Extracts the test path and the test details of a test function.
	 *
	 * @param firstTestNameSegment the prefix name for this test method
	 * @return A pair of the test uniform path (below the file: the prefix and the function name) and the test details
	 *         as of the scheduling commit
	 */
	static Pair<String, TestDetails> extractNameAndTestImplementation(String firstTestNameSegment,
			TokenElementInfo tokenElementInfo, ShallowEntity functionEntity, CommitDescriptor schedulingCommit) {
		UniformPath testPath = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
				firstTestNameSegment, functionEntity.getName());
		return TestCaseExtractionUtils.buildTestUniformPathWithTestDetails(tokenElementInfo, testPath,
				schedulingCommit, functionEntity);
	}

}
