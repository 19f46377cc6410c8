// Stand-in for the host engine's org.solmerio.lib.commons.region.OffsetBasedRegion (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

/** Stand-in for the engine's OffsetBasedRegion. */
public class OffsetBasedRegion {
}
