package com.melnevo.index.tests.extractor.mathworks;

import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.MatlabLanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.utils.FileNameUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts test cases from Matlab code that follows the function-based testing pattern.
 *
 * <h2>Supported Pattern (function-based unit testing)</h2>
 * <pre>
 * {@code
 *function tests = simpleFunctionTest
 * %SIMPLEFUNCTIONTEST Test simple function/test format
 *
 *    tests = functiontests(localfunctions);
 *
 *end
 *
 *function testASimpleAddition(testCase)
 *    % Try all the variations at the same time
 *    testCase.verifyEqual(applythis(5, 6), 11)
 *
 *    tol = 0.1
 *    testCase.verifyEqual(applythis2(4.1, 3, tol), 11, 'AbsTol', tol)
 *end
 *
 *function testBAdditionThatFails(testCase)
 *    % Try all the variations at the same time
 *    testCase.verifyEqual(applythis(5, 6), 10, 'This should fail');
 *end
 * }
 * </pre>
 */
public class MathWorksFunctionBasedTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
			CommitDescriptor schedulingCommit) {
		// Each extracted test case name consists of the main function name and the
		// test function name, joined by the uniform path separator.
		List<ShallowEntity> functionEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens().stream()
				.filter(entity -> entity.getSubtype().equals("function")).toList();
		// Stays null until a function matches the file name; if several match, the last one seen
		// wins.
		String mainFunctionName = null;
		List<ShallowEntity> testFunctions = new ArrayList<>();

		for (ShallowEntity functionEntity : functionEntities) {
			String functionName = functionEntity.getName();
			// The main-function check comes first, so a function that qualifies as main is never
			// also counted as a test function.
			if (isMainTestFunction(tokenElementInfo, functionName)) {
				mainFunctionName = functionName;
			} else if (isTestFunction(functionEntity)) {
				testFunctions.add(functionEntity);
			}
		}

		// Without a main function the file is not treated as a function-based test file, so any
		// test-named functions in it are dropped.
		if (mainFunctionName == null) {
			return PairList.emptyPairList();
		}

		PairList<String, TestDetails> result = new PairList<>();
		for (ShallowEntity testFunction : testFunctions) {
			// Reuses the class-based naming so that the main function name plays the role of the
			// class name, e.g. "simpleFunctionTest/testASimpleAddition".
			result.add(MathWorksClassBasedTestCaseExtractionStrategy.extractNameAndTestImplementation(mainFunctionName,
					tokenElementInfo, testFunction, schedulingCommit));
		}
		return result;
	}

	/**
	 * The main test function is the function whose name starts or ends with test
	 * (or ends with Tests) and also has the same name as the test file name.
	 */
	private static boolean isMainTestFunction(TokenElementInfo tokenElementInfo, String functionName) {
		// The name test is case-insensitive but "Tests" is matched case-sensitively; the base name
		// drops directory and extension, so simpleFunctionTest.m matches simpleFunctionTest.
		return (isTestFunctionName(functionName) || functionName.endsWith("Tests"))
				&& FileNameUtils.getBaseName(tokenElementInfo.getUniformPath()).equals(functionName);
	}

	/**
	 * A test function is a function which starts or ends with the string test AND contains an input parameter testCase.
	 */
	private static boolean isTestFunction(ShallowEntity functionEntity) {
		// A function named like a test but lacking a testCase parameter is not a test.
		if (!isTestFunctionName(functionEntity.getName())) return false;
		return MatlabLanguageFeatureParser.containsInputParameter(functionEntity, "testCase");
	}

	private static boolean isTestFunctionName(String functionName) {
		String functionNameLowerCase = functionName.toLowerCase();
		// Lowercasing makes "Test", "TEST" and "test" all match, e.g. "testA" and "additionTest"
		// both pass, while "contest" also passes because it ends with "test".
		return functionNameLowerCase.startsWith("test") || functionNameLowerCase.endsWith("test");
	}
}
