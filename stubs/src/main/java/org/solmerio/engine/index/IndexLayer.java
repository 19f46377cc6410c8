// Stand-in for the host engine's org.solmerio.engine.index.IndexLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.index;

/** Stand-in for the engine's IndexLayer. */
public class IndexLayer {
}
