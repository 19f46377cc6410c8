/*
 * Runs one blocking RFC call that returns an ABAP export as zip bytes, passing the caller's update
 * mode to the export base class rather than fixing it to a full export.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/**
	 * Retrieves an ABAP export with the remote enabled function
	 * '/CQSE/GET_MELNEVO_EXPORT'
	 */
	public SynchronousAbapExportRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				updateMode);
	}

	/**
	 * Each call runs the function again, because executeRfcFunction replaces the stored function
	 * and blocks until the server answers, so the bytes always come from the latest call.
	 */
	public byte[] getZipContent() throws SapSystemCommunicationException {
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

}
