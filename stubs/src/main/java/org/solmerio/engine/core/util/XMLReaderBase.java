// Stand-in for the host engine's org.solmerio.engine.core.util.XMLReaderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.core.util;

/** Stand-in for the engine's XMLReaderBase. */
public abstract class XMLReaderBase<T, U, V> {
}
