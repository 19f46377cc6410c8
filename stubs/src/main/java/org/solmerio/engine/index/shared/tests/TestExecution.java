// Stand-in for the host engine's org.solmerio.engine.index.shared.tests.TestExecution (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.tests;

/** Stand-in for the engine's TestExecution. */
public class TestExecution {
}
