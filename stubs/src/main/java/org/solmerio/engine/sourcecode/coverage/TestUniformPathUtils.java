// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

/** Stand-in for the engine's TestUniformPathUtils. */
public class TestUniformPathUtils {
}
