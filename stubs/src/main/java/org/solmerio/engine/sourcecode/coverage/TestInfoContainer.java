// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestInfoContainer (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

/** Stand-in for the engine's TestInfoContainer. */
public class TestInfoContainer {
}
