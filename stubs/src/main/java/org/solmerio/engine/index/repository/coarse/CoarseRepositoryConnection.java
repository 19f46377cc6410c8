// Stand-in for the host engine's org.solmerio.engine.index.repository.coarse.CoarseRepositoryConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.coarse;

/** Stand-in for the engine's CoarseRepositoryConnection. */
public class CoarseRepositoryConnection {
}
