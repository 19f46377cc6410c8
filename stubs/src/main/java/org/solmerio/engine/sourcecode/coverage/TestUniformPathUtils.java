// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for the uniform paths of tests (below the test root). */
public class TestUniformPathUtils {

	/** Returns the test uniform path of a test path ('/' separated, below the test root). */
	public static UniformPath convertToTestUniformPath(String testPath) {
		return UniformPath.testRoot().resolve(RelativeUniformPath.of(testPath.split("/")));
	}

	/**
	 * Returns the test uniform path of a test path ('/' separated, below the test root) with further segments (e.g.
	 * class and test name) added, escaped so that a '/' in them does not start a new segment.
	 */
	public static UniformPath escapeAndConvertToTestUniformPath(String testPath, String... segments) {
		List<String> allSegments = new ArrayList<>(Arrays.asList(testPath.split("/")));
		for (String segment : segments) {
			allSegments.add(UniformPath.escapeSegment(segment));
		}
		return UniformPath.testRoot().resolve(RelativeUniformPath.of(allSegments.toArray(new String[0])));
	}

	/** Returns the test id of a test uniform path: the path below the test root (a path not below it is kept). */
	public static String convertToTestId(String testUniformPath) {
		String prefix = UniformPath.EType.TEST.getPrefix() + "/";
		if (testUniformPath.startsWith(prefix)) {
			return testUniformPath.substring(prefix.length());
		}
		return testUniformPath;
	}
}
