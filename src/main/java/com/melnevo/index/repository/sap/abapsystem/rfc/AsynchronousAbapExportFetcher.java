package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.jco.JcoUtils;

/**
 * Polls a previously scheduled export by its unit id and reads the zip result once the ABAP side
 * reports one.
 */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";

	/** Unique identifier for job. */
	private String jobUnitId;

	/**
	 * Distinguishes bgRFC units, whose state can be queried through JCo, from batch jobs, which
	 * have no such state.
	 */
	private boolean isBgRfcJob;

	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String unitId, boolean isBgRfcJob) {
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.jobUnitId = unitId;
		this.isBgRfcJob = isBgRfcJob;
	}

	@Override
	protected void setImportParameters() {
		// The same id is sent for bgRFC and batch jobs, so the function module receives whichever
		// kind of identifier was passed in.
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, jobUnitId);
	}

	/**
	 * Tries to fetch the result for the given update. Returns true if export is
	 * ready.
	 * 
	 * This method must be executed before {@link #getZipContent()} is called.
	 */
	public boolean execute() throws SapSystemCommunicationException {
		executeRfcFunction();
		// False means the export is not ready yet; the zip export must not be read in that case.
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	/**
	 * Gets the content retrieved {@link #execute()} must have been successfully
	 * called before.
	 */
	public byte[] getZipContent() {
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	/**
	 * Returns the state of the scheduled job on the SAP system, read from its
	 * bgRFC unit. For jobs that are not bgRFC jobs, returns
	 * {@link EScheduledJobState#BATCH_NO_STATE_AVAILABLE}.
	 */
	public EScheduledJobState getJobState() throws SapSystemCommunicationException {
		if (!isBgRfcJob) {
			return EScheduledJobState.BATCH_NO_STATE_AVAILABLE;
		}
		try {
			// Opens a destination of its own, so this can be called without calling execute first.
			JCoFunctionUnitState jcoState = JcoUtils.getBackgroundRfcStateForUnitId(getDestination(), jobUnitId);
			LOGGER.debug(
					() -> "Got JCoFunctionUnitState " + jcoState + " for unit " + jobUnitId + " and connection " + connectionName + ".");
			return EScheduledJobState.convertJcoState(jcoState);
		} catch (JCoException e) {
			throw new SapSystemCommunicationException("Unable to read bgRFC unit state for " + jobUnitId, e);
		}
	}

}
