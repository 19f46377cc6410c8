// Stand-in for the host engine's org.solmerio.engine.index.dependencies.DependencyListIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

/** Stand-in for the engine's DependencyListIndex. */
public class DependencyListIndex {
}
