// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPath (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

/** Stand-in for the engine's UniformPath. */
public class UniformPath {
}
