package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Schedules a full export as a bgRFC unit instead of a batch job.
 */
public class AsynchrounousBgRfcExportScheduler extends AbapExportRfcFunctionExecutorBase {

	/**
	 * Creates a scheduler that always requests a complete export via bgRFC.
	 */
	public AsynchrounousBgRfcExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		super(configurationId, "/CQSE/SCHEDULE_ASYNC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				EUpdateMode.FULL);
	}

	/**
	 * Queues the export on the background rfc server.
	 * 
	 * @return Identifier of the registered background rfc unit.
	 * @throws SapSystemCommunicationException
	 *             if execution failed.
	 */
	public String queueExportJob() throws SapSystemCommunicationException {
		// The returned unit id is what AsynchronousAbapExportFetcher later needs to poll the state
		// and the result.
		return executeBackgroundRfcFunctiond(abapSystemDescription.bgRfcInboundQueue);
	}

}
