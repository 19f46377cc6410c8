// Stand-in for the host engine's org.solmerio.engine.persistence.config.DatabaseConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.config;

/** Stand-in for the engine's DatabaseConfiguration. */
public class DatabaseConfiguration {
}
