// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

/** Stand-in for the engine's RepositoryContentUpdaterUtils. */
public class RepositoryContentUpdaterUtils {
}
