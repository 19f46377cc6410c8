// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestArtifactUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for test artifacts (test executions, implementations and queries). */
public class TestArtifactUtils {

	/** Returns whether the uniform path is that of a test artifact (below one of the test roots). */
	public static boolean isTestArtifact(String uniformPath) {
		return uniformPath.startsWith(UniformPath.EType.TEST.getPrefix());
	}
}
