// Stand-in for the host engine's eu.cqse.check.java.TestClassNamingConventionCheck (not part of this program): only the members this program calls.
package eu.cqse.check.java;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/** The engine's Java check on the naming of test classes; the program uses only its knowledge of test annotations. */
public class TestClassNamingConventionCheck {

	/** The simple names of the annotations marking a test method (JUnit 4/5, TestNG). */
	public static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = Set.of("Test", "ParameterizedTest", "RepeatedTest",
			"TestFactory", "TestTemplate");

	/** The qualified names of the annotations marking a test method (JUnit 4/5, TestNG). */
	public static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = Set.of("org.junit.Test",
			"org.junit.jupiter.api.Test", "org.junit.jupiter.params.ParameterizedTest",
			"org.junit.jupiter.api.RepeatedTest", "org.junit.jupiter.api.TestFactory",
			"org.junit.jupiter.api.TestTemplate", "org.testng.annotations.Test");

	/**
	 * Returns whether the annotation entity (type META, subtype "annotation") is a test annotation: its name, without a
	 * leading '@' and arguments, is a simple or qualified test annotation name.
	 */
	public static boolean isTestAnnotation(ShallowEntity annotation) {
		String name = annotation.getName();
		if (name == null) {
			return false;
		}
		name = name.trim();
		if (name.startsWith("@")) {
			name = name.substring(1).trim();
		}
		int arguments = name.indexOf('(');
		if (arguments >= 0) {
			name = name.substring(0, arguments).trim();
		}
		return TEST_ANNOTATION_SIMPLE_NAMES.contains(name) || TEST_ANNOTATION_QUALIFIED_NAMES.contains(name);
	}
}
