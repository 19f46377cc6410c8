// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.LZ4Utils (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

/** Stand-in for the engine's LZ4Utils. */
public class LZ4Utils {
}
