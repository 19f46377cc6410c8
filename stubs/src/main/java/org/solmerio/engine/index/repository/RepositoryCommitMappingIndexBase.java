// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

/** Stand-in for the engine's RepositoryCommitMappingIndexBase. */
public abstract class RepositoryCommitMappingIndexBase {
}
