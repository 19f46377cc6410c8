/*
 * Finds JUnit-style test methods in one parsed Java file and turns each into a pair of test path
 * and test details. Every method entity of the file is collected, and only those carrying an
 * annotation that TestClassNamingConventionCheck accepts as a test annotation are kept. Each kept
 * method's path is built from the package, its enclosing entity's name and its own name.
 */
package com.melnevo.index.tests.extractor.junit;

import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.LanguageFeatureParser;
import eu.cqse.check.java.TestClassNamingConventionCheck;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class JUnitTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {
	
	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo, CommitDescriptor schedulingCommit) {
		UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities, EShallowEntityType.METHOD);
		return methods.stream().filter(JUnitTestCaseExtractionStrategy::hasTestAnnotation)
				.map(shallowEntity -> extractNameAndTestDetails(tokenElementInfo, shallowEntity, schedulingCommit)).collect(PairList.toPairList());
	}

	private static boolean hasTestAnnotation(ShallowEntity method) {
		return LanguageFeatureParser.JAVA.getAnnotations(method).stream().anyMatch(TestClassNamingConventionCheck::isTestAnnotation);
	}

	private static Pair<String, TestDetails> extractNameAndTestDetails(TokenElementInfo tokenElementInfo,
			ShallowEntity shallowEntity, CommitDescriptor schedulingCommit) {
		// Package dots become slashes plus a trailing slash. For example, package com.a.b, class
		// FooTest and method testBar give "com/a/b/FooTest/testBar" before conversion. A file with
		// no package gives an empty prefix, so the path starts at the class name.
		String pathPrefix = LanguageFeatureParser.JAVA.getPackageName(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens())
				.map(packageName -> packageName.replace('.', '/') + "/").orElse("");
		// Only the direct parent's name is used, so for a method in a nested class the outer class
		// name does not appear in the path.
		String testClassName = shallowEntity.getParent().getName();
		String testMethodName = shallowEntity.getName();

		UniformPath testPath = TestUniformPathUtils.convertToTestUniformPath(pathPrefix + testClassName + "/" + testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestDetails(tokenElementInfo, testPath, schedulingCommit, shallowEntity);
	}
}
