// Stand-in for the host engine's org.solmerio.lib.commons.region.SimpleRegion (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

/** Stand-in for the engine's SimpleRegion. */
public class SimpleRegion {
}
