// Stand-in for the host engine's org.solmerio.engine.core.util.NativeLibUtil (not part of this program): only the members this program calls.
package org.solmerio.engine.core.util;

/** Stand-in for the engine's NativeLibUtil. */
public class NativeLibUtil {
}
