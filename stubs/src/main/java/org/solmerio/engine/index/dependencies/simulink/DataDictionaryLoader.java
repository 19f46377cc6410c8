// Stand-in for the host engine's org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.simulink;

/** Stand-in for the engine's DataDictionaryLoader. */
public class DataDictionaryLoader {
}
