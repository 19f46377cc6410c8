// Stand-in for the host engine's org.solmerio.lib.commons.region.SimpleRegion (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.region;

/** A region given by its start and end (both inclusive). */
public interface SimpleRegion {

	/** Returns the start (inclusive). */
	int getStart();

	/** Returns the end (inclusive). */
	int getEnd();
}
