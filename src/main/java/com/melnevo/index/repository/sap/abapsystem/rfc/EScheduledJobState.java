package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoFunctionUnitState;

/** The state of an asynchronous ABAP export scheduled in an SAP system. */
public enum EScheduledJobState {

	/** The export runs as batch job, whose state can not be queried. */
	BATCH_NO_STATE_AVAILABLE,

	/** The bgRFC unit of the export is not known (any more), e.g. because it has been executed. */
	BGRFC_NOT_FOUND,

	/** The bgRFC unit of the export waits for or is in execution. */
	BGRFC_PENDING,

	/** The bgRFC unit of the export failed. */
	BGRFC_ABORTED;

	/** Returns the state of an export from the state of its bgRFC unit. */
	public static EScheduledJobState convertJcoState(JCoFunctionUnitState state) {
		// COMMITTED means the unit still waits or runs, and ERROR means it failed. Every other
		// unit state counts as not found, and a null state throws NullPointerException.
		switch (state) {
		case COMMITTED:
			return BGRFC_PENDING;
		case ERROR:
			return BGRFC_ABORTED;
		default:
			return BGRFC_NOT_FOUND;
		}
	}
}
