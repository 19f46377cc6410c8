// Stand-in for the host engine's org.solmerio.engine.index.dependencies.simulink.LazyModelLoader (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.simulink;

/** Stand-in for the engine's LazyModelLoader. */
public class LazyModelLoader {
}
