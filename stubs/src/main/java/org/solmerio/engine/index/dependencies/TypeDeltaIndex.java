// Stand-in for the host engine's org.solmerio.engine.index.dependencies.TypeDeltaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

/** Stand-in for the engine's TypeDeltaIndex. */
public class TypeDeltaIndex {
}
