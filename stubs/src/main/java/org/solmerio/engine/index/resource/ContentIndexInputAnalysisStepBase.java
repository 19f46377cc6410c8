// Stand-in for the host engine's org.solmerio.engine.index.resource.ContentIndexInputAnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

/** Stand-in for the engine's ContentIndexInputAnalysisStepBase. */
public abstract class ContentIndexInputAnalysisStepBase {
}
