package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Executes the ABAP RFC function for restarting SCOV.
 */
public class AbapScovRestarter extends AbapRfcFunctionExecuterBase {

	/** Names of the export parameters */
	private static final String RESTART_SUCCESS = "E_RESTART_SUCCESS";
	/**
	 * Both export names must match the function module's signature exactly.
	 */
	private static final String STATUS_MESSAGE = "E_STATUS_MESSAGE";

	/**
	 * Constructor
	 */
	public AbapScovRestarter(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption) {
		super(connectionName, "/CQSE/RESTART_SCOV", abapSystemDescription, globalSapOption);
	}

	@Override
	protected void setImportParameters() {
		// no import parameters necessary
	}

	/**
	 * Executes the RFC function to restart SCOV.
	 * 
	 * @throws SapSystemCommunicationException
	 *             If an error occurs during function execution.
	 */
	public ScovRestartResponse restartScov() throws SapSystemCommunicationException {
		// Blocks until the restart function returns; the two exports are only read after a
		// successful execution.
		executeRfcFunction();
		boolean success = getBooleanExportParameter(RESTART_SUCCESS);
		String statusMessage = getStringExportParameter(STATUS_MESSAGE);
		return new ScovRestartResponse(success, statusMessage);
	}

	/**
	 * Represents the response for restarting SCOV.
	 */
	public static class ScovRestartResponse {

		/** Was the restart successful */
		public final boolean restartSuccess;

		/** Status message returned by the restart function */
		public final String statusMessage;

		/** Constructor */
		public ScovRestartResponse(boolean restartSuccess, String statusMessage) {
			this.restartSuccess = restartSuccess;
			this.statusMessage = statusMessage;
		}
	}

}
