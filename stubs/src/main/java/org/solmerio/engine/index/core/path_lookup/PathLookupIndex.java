// Stand-in for the host engine's org.solmerio.engine.index.core.path_lookup.PathLookupIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.path_lookup;

/** Stand-in for the engine's PathLookupIndex. */
public class PathLookupIndex {
}
