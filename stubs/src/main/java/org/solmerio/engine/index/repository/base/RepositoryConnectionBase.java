// Stand-in for the host engine's org.solmerio.engine.index.repository.base.RepositoryConnectionBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

/** Stand-in for the engine's RepositoryConnectionBase. */
public abstract class RepositoryConnectionBase {
}
