package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

/** Migration-local copy of a list of ints in the layout of version 66. */
public class V66IntList extends V66ManagedIntArray {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;
}
