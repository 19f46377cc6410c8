package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Schedules a full ABAP export as a background job on the SAP system and keeps the generated job
 * unit id for later polling.
 */
public class AsynchronousBatchJobExportScheduler extends AbapExportRfcFunctionExecutorBase {

    /** I_JOB_ID: ID of the bgRFC job */
    private static final String IMPORT_PARAMETER_JOB_ID = "I_JOB_ID";

    /** E_JOB_NAME: Name of the background job. */
    private static final String EXPORT_PARAMETER_JOB_NAME = "E_JOB_NAME";

    /** E_JOB_COUNT: Number of the background job. */
    private static final String EXPORT_PARAMETER_JOB_COUNT = "E_JOB_COUNT";

    /**
     * If the method call was not successful, this parameter will be a string
     * with the error message
     */
    private static final String EXPORT_PARAMETER_JOB_ERROR_MESSAGE = "E_ERROR_MESSAGE";

    /** ID of the job unit, created when the import parameters are set. */
    private byte[] jobUnitId;

    public AsynchronousBatchJobExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
        super(configurationId, "/CQSE/SCHEDULE_BTC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId, EUpdateMode.FULL);
    }

    /**
     * Sets standard import and additional background job parameters.
     */
    @Override
    protected void setImportParameters() {
        // The standard parameters are set first; a new job unit id is then generated on every
        // call.
        super.setImportParameters();
        jobUnitId = createJobUnitId();
        setImportParameter(IMPORT_PARAMETER_JOB_ID, jobUnitId);
    }

    /**
     * Creates a random job identifier from the bytes of a UUID
     */
    private static byte[] createJobUnitId() {
        // The 16 bytes hold the most significant 64 bits followed by the least significant 64
        // bits, both big-endian, matching the UUID's canonical byte order.
        UUID uuid = UUID.randomUUID();
        byte[] uuidBytes = new byte[16];
        ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return uuidBytes;
    }

    /**
     * Schedule the asynchronous background job, returning the job name and
     * count.
     *
     * @throws RepositoryException Thrown if the SAP system reports an error
     *                             when scheduling the job
     */
    public String scheduleBatchJob() throws RepositoryException {
        // The job name and count are read before the error check, but are returned only when the
        // error message is empty.
        executeRfcFunction();
        // Returned as name and count joined by a hyphen, for example "JOB-0001".
        String scheduledJob = getStringExportParameter(EXPORT_PARAMETER_JOB_NAME) + "-" + getStringExportParameter(EXPORT_PARAMETER_JOB_COUNT);
        String errorMessage = getStringExportParameter(EXPORT_PARAMETER_JOB_ERROR_MESSAGE);
        if (!StringUtils.isEmpty(errorMessage)) {
            throw new RepositoryException("An error occured when trying to schedule a batch job export: " + errorMessage);
        }

        return scheduledJob;
    }

    /**
     * Gets the ID of the export job unit.
     *
     * @return the job id of this job unit as hex string
     */
    public String getJobUnitId() {
        // Gives 32 uppercase hex characters for the 16 id bytes; jobUnitId is null until the
        // import parameters have been set.
        return DatatypeConverter.printHexBinary(jobUnitId);
    }
}
