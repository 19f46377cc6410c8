// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.CloningConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

/** Stand-in for the engine's CloningConfiguration. */
public class CloningConfiguration {
}
