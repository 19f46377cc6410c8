// Stand-in for the host engine's org.solmerio.lib.commons.digest.Digester (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.digest;

/** Stand-in for the engine's Digester. */
public class Digester {
}
