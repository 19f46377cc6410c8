/*
 * Finds Java test methods by annotation and pairs each one's name with a TestImplementation. It
 * lists every method entity from the shallow entities that include preprocessor tokens. It keeps
 * those carrying any simple or qualified annotation name from TestClassNamingConventionCheck. For
 * each kept method it builds a slash-style name from the package, class and method, plus a
 * separate test uniform path, and hands both to TestCaseExtractionUtils.
 */
package com.melnevo.index.tests.extractor.junit;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.cqse.check.framework.util.LanguageFeatureParser;
import eu.cqse.check.java.TestClassNamingConventionCheck;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class JUnitTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementInfo tokenElementInfo) {
		UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities,
				EShallowEntityType.METHOD);

		// A method matches if it carries either the short form or the fully qualified form of a
		// test annotation.
		return methods.stream().filter(method -> CLikeLanguageFeatureParserBase.hasAnnotation(method,
				CollectionUtils.unionSet(TestClassNamingConventionCheck.TEST_ANNOTATION_SIMPLE_NAMES,
						TestClassNamingConventionCheck.TEST_ANNOTATION_QUALIFIED_NAMES)))
				.map(shallowEntity -> extractNameAndTestImplementation(tokenElementInfo, shallowEntity))
				.collect(PairList.toPairList());
	}

	private static Pair<String, TestImplementation> extractNameAndTestImplementation(TokenElementInfo tokenElementInfo,
			ShallowEntity shallowEntity) {
		// The package is looked up again for every test method. A package com.example becomes
		// com/example followed by the separator, and a file with no package declaration gets an
		// empty prefix.
		String pathPrefix = LanguageFeatureParser.JAVA
				.getPackageName(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens())
				.map(packageName -> packageName.replace('.', '/') + UniformPathUtils.SEPARATOR).orElse("");

		String fullTestClassName = LanguageFeatureParser.JAVA.getFullClassName(shallowEntity);
		String testMethodName = shallowEntity.getName();
		// For package com.example, class FooTest and method testBar, the result is
		// com/example/FooTest, the separator, then testBar.
		String testName = pathPrefix + fullTestClassName + UniformPathUtils.SEPARATOR + testMethodName;
		// The test path is derived from the file's own uniform path and does not use the package
		// prefix. The separate name string carries the package instead.
		UniformPath testPath = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
				fullTestClassName, testMethodName);
		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, tokenElementInfo, testPath,
				shallowEntity);
	}

}
