// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

/** Stand-in for the engine's FindingsSynchronizingAnalyzingStepBase. */
public abstract class FindingsSynchronizingAnalyzingStepBase {
}
