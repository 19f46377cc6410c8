// Stand-in for the host engine's org.solmerio.engine.index.repository.base.CommitTreeExpansionResult (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

/** Stand-in for the engine's CommitTreeExpansionResult. */
public class CommitTreeExpansionResult {
}
