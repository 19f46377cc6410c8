package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Schedules a full export as an ABAP batch job and supplies a client-generated job id.
 */
public class AsynchronousBatchJobExportScheduler extends AbapExportRfcFunctionExecutorBase {

	private static final String IMPORT_PARAMETER_JOB_ID = "I_JOB_ID";
	private static final String EXPORT_PARAMETER_JOB_NAME = "E_JOB_NAME";
	private static final String EXPORT_PARAMETER_JOB_COUNT = "E_JOB_COUNT";
	private static final String EXPORT_PARAMETER_JOB_ERROR_MESSAGE = "E_ERROR_MESSAGE";

	private byte[] jobUnitId;

	/**
	 * Schedules the request for an ABAP export and returns the identifier to query
	 * it later on.
	 */
	public AsynchronousBatchJobExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		super(configurationId, "/CQSE/SCHEDULE_BTC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				EUpdateMode.FULL);
	}

	/** Sets the import parameters for {@link #function}. */
	@Override
	protected void setImportParameters() {
		super.setImportParameters();
		// A new id is created on each execution, so getJobUnitId reflects only the latest call and
		// is null before any call.
		jobUnitId = createJobUnitId();
		setImportParameter(IMPORT_PARAMETER_JOB_ID, jobUnitId);
	}

	/** Create a new JobUnitId based on UUID algorithm */
	private static byte[] createJobUnitId() {
		UUID uuid = UUID.randomUUID();
		byte[] uuidBytes = new byte[16];
		// Writes the 128-bit UUID as 16 big-endian bytes, most significant half first; the hex
		// form is therefore 32 characters.
		ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits());
		return uuidBytes;
	}

	/** Executes the RFC function on the ABAP server and returns the job name */
	public String scheduleBatchJob() throws SapSystemCommunicationException {
		executeRfcFunction();
		// The job name and count are joined with a dash, for example "JOB-0001".
		String scheduledJob = getStringExportParameter(EXPORT_PARAMETER_JOB_NAME) + "-"
				+ getStringExportParameter(EXPORT_PARAMETER_JOB_COUNT);

		String errorMessage = getStringExportParameter(EXPORT_PARAMETER_JOB_ERROR_MESSAGE);
		// The error export is checked only after the name is built; an error still throws, so a
		// partial name is never returned.
		if (!StringUtils.isEmpty(errorMessage)) {
			throw new SapSystemCommunicationException(
					"An error occured when trying to schedule a batch job export: " + errorMessage);
		}

		return scheduledJob;
	}

	/** Gets the job's unique identifier as hex string */
	public String getJobUnitId() {
		// Uppercase hex of the 16 bytes; fails if no execution has created the id yet.
		return DatatypeConverter.printHexBinary(jobUnitId);
	}

}
