// Stand-in for the host engine's org.solmerio.engine.abap.EMethodIncludeFields (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

/** The XML elements of the method includes table of ABAP exports: one record ({@link #item}) per method include. */
public enum EMethodIncludeFields {

	/** A record. */
	item,

	/** The name of the method include. */
	INCNAME,

	/** The first line of the include's source within the class's code file. */
	OFFSET,

	/** The line within the include at which the method starts (may be empty). */
	START_LINE
}
