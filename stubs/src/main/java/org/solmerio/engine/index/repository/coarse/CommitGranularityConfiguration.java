// Stand-in for the host engine's org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.coarse;

/** Stand-in for the engine's CommitGranularityConfiguration. */
public class CommitGranularityConfiguration {
}
