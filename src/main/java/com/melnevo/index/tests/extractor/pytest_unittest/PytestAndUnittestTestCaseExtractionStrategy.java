/*
 * Finds Python test cases by name alone. Each top-level entity of the file is visited: a type
 * contributes its direct children as candidates, and a method is itself a candidate. Any candidate
 * whose name starts with "test_" becomes one pair of test path and details. Candidates from a
 * class carry the class name into the path and top-level functions an empty one, and each test
 * yields exactly one entry with no parameter expansion.
 */
package com.melnevo.index.tests.extractor.pytest_unittest;

import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** 
 * Implementation that extracts test cases from tests written using either unittest
 * or pytest.
 */
public class PytestAndUnittestTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final String PYTEST_TEST_METHOD_PREFIX = "test_";

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
			CommitDescriptor schedulingCommit) {
		PairList<String, TestDetails> extractedTestCases = new PairList<>(); 
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, tokenElementInfo.getUniformPath());
		// Only top-level entities are inspected here, so entities nested deeper than a class's
		// direct children are not reached.
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.TYPE) {
				extractedTestCases.addAll(extractTestCasesFromTestClass(tokenElementInfo, entity, schedulingCommit));
			}
			else if (entity.getType() == EShallowEntityType.METHOD) {
				// A top-level function gets an empty class name, so its path holds only the file
				// and function name.
				extractedTestCases
						.addAll(extractTestCasesFromTestMethod(tokenElementInfo, schedulingCommit, "", entity));
			}
		}
		return extractedTestCases;
	}

	private static PairList<String, TestDetails> extractTestCasesFromTestClass(TokenElementInfo tokenElementInfo,
			ShallowEntity classEntity, CommitDescriptor schedulingCommit) {
		PairList<String, TestDetails> result = new PairList<>();
		// Children are checked by name only, not by entity type, so any direct child whose name
		// starts with the prefix is taken.
		for(int i = 0; i < classEntity.getChildren().size(); i++){
			result.addAll(extractTestCasesFromTestMethod(tokenElementInfo, schedulingCommit, 
					classEntity.getName(), classEntity.getChildren().get(i)));
		}
		return result;
	}

	private static PairList<String, TestDetails> extractTestCasesFromTestMethod(TokenElementInfo tokenElementInfo,
			CommitDescriptor schedulingCommit, String testClassName, ShallowEntity testEntity) {
		PairList<String, TestDetails> result = new PairList<>();
		// addIfPresent adds nothing for an empty Optional, so this list has zero or one entry.
		result.addIfPresent(extractTestCaseAlwaysUnparameterized(tokenElementInfo, testClassName, testEntity,
				schedulingCommit));
		return result;
	}

	private static Optional<Pair<String, TestDetails>> extractTestCaseAlwaysUnparameterized(
			TokenElementInfo tokenElementInfo, String testClassName, ShallowEntity entity,
			CommitDescriptor schedulingCommit) {
		// A null name is skipped, and the prefix is case-sensitive: "test_login" matches while
		// "testLogin" and "helper" do not.
		if (entity.getName() != null && entity.getName().startsWith(PYTEST_TEST_METHOD_PREFIX)) {
			String relativeUniformPath = FileSystemUtils.getFilenameWithoutExtension(tokenElementInfo.getUniformPath());
			// The file name without its extension, the class name and the method name are escaped
			// and combined into the test path.
			UniformPath testPath = TestUniformPathUtils.escapeAndConvertToTestUniformPath(relativeUniformPath, testClassName, entity.getName());
			return Optional.of(TestCaseExtractionUtils.buildTestUniformPathWithTestDetails(
					tokenElementInfo, testPath, schedulingCommit, entity));
		}
		return Optional.empty();
	}
}
