package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/** Migration-local copy of a wrapped byte array in the layout of version 48. */
public class V48ByteArrayWrapper implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The bytes. */
	private byte[] array;
}
