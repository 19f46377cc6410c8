// Stand-in for the host engine's org.solmerio.lib.commons.algo.Diff (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.algo;

/** Stand-in for the engine's Diff. */
public class Diff {
}
