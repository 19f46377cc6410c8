// Stand-in for the host engine's org.solmerio.engine.index.tests.TestHistoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

/** Stand-in for the engine's TestHistoryEntry. */
public class TestHistoryEntry {
}
