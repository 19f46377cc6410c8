package com.melnevo.index.migration.v101_testdetails.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * A wrapper that contains either
 * <ul>
 * <li>a V101TestExecution,
 * <li>a string representing an already imported test-execution file,
 * <li>or an indication that a test execution path is part of a partial report
 * </ul>
 */
public class V101ExternalAnalysisResultTestExecution
		extends MigratedV48ExternalAnalysisResult<V101TestExecution> {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The tests in this wrapper */
	public final V101TestExecution testExecution;

	/**
	 * Whether this result is part of a partial report and hence scheduled for
	 * deletion and re-import.
	 */
	private final boolean partOfPartialReport;

	/*
	 * NOTE: We can only use primitive types and V48StorageKey for serialized
	 * fields (including transitive fields), because this class/object needs to
	 * be serialized with the passed ClassMigratingObjectInputStream. This
	 * allows us to change the argument and/or field types of methods that are
	 * defined inside the class returned by readClassDescriptor.
	 */

	/** Constructor. */
	public V101ExternalAnalysisResultTestExecution(V101TestExecution testExecution, boolean partOfPartialReport) {
		// The test execution is stored as given and may be null when the wrapper holds one of the
		// other variants named above.
		this.testExecution = testExecution;
		// This flag is final here, unlike in the V66 wrapper, so it can only be set through this
		// constructor.
		this.partOfPartialReport = partOfPartialReport;
	}
}
