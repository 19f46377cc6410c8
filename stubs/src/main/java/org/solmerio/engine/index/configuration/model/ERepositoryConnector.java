// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ERepositoryConnector (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's ERepositoryConnector. */
public enum ERepositoryConnector {
}
