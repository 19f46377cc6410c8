package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/** Migration-local copy of a growing int array (the array and the number of used entries) in the layout of version 66. */
public class V66ManagedIntArray implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The entries. */
	protected int[] array;

	/** The number of used entries. */
	protected int size;
}
