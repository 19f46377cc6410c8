package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import java.io.Serializable;

/**
 * Migration-local copy of an external analysis result in the layout written since version 48: the base of the result
 * wrappers, which hold their content in fields of their own.
 *
 * @param <T>
 *            the type of the content.
 */
public abstract class MigratedV48ExternalAnalysisResult<T> implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;
}
