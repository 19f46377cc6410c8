package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * A wrapper that contains either
 * <ul>
 * <li>a V66TestDetails,
 * <li>or a string representing an already imported test-details file.
 * <li>or an indication that a test execution path is part of a partial report
 * </ul>
 */
public class V66ExternalAnalysisResultTestDetails
		extends MigratedV48ExternalAnalysisResult<V66TestDetails> {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The tests in this wrapper */
	public final V66TestDetails testDetails;

	/**
	 * Whether this result is part of a partial report and hence scheduled for
	 * deletion and re-import.
	 */
	private boolean partOfPartialReport;

	/*
	 * NOTE: We can only use primitive types and V48StorageKey for serialized
	 * fields (including transitive fields), because this class/object needs to
	 * be serialized with the passed ClassMigratingObjectInputStream. This
	 * allows us to change the argument and/or field types of methods that are
	 * defined inside the class returned by readClassDescriptor.
	 */

	/** Constructor. */
	public V66ExternalAnalysisResultTestDetails(V66TestDetails testDetails) {
		// partOfPartialReport is never set here, so it keeps its stored value after
		// deserialization and is false when the object is built directly.
		this.testDetails = testDetails;
	}

	/**
	 * @return The single successfully imported {@link V66TestDetails} in this
	 * 	        wrapper
	 */
	public V66TestDetails getTestDetails() {
		// This returns null when the wrapper holds one of the other variants.
		return testDetails;
	}

	/**
	 * Returns whether this result is part of a partial report and hence
	 * scheduled for deletion and re-import.
	 */
	public boolean isPartOfPartialReport() {
		// Only deserialization can make this true, because no constructor or setter writes the
		// field.
		return partOfPartialReport;
	}
}
