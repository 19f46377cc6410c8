// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

/** Stand-in for the engine's UniformPathCompatibilityUtil. */
public class UniformPathCompatibilityUtil {
}
