// Stand-in for the host engine's org.solmerio.engine.index.util.IndexUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

/** Stand-in for the engine's IndexUtils. */
public class IndexUtils {
}
