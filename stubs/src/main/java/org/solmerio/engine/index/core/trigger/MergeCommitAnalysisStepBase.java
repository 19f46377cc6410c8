// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Stand-in for the engine's MergeCommitAnalysisStepBase. */
public abstract class MergeCommitAnalysisStepBase {
}
