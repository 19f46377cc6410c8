package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Base class for the RFC functions that export ABAP code from an SAP system; they all get the export history id and
 * the kind of update.
 */
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/** Parameter of the export history id. */
	private static final String IMPORT_PARAMETER_HISTORY_ID = "I_HISTORY_ID";

	/** Parameter of the kind of update, set only for functions that have it. */
	private static final String IMPORT_PARAMETER_UPDATE_MODE = "I_UPDATE_MODE";

	/** Identifies the history of exports of the repository in the SAP system. */
	private final String exportHistoryId;

	/** The kind of update. */
	private final EUpdateMode updateMode;

	/**
	 * Both values are only stored here; they are sent when the import parameters are set.
	 */
	protected AbapExportRfcFunctionExecutorBase(String configurationId, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, functionName, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	/** Sets the export history id and the kind of update. */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_HISTORY_ID, exportHistoryId);
		// Unlike the history id, the update mode is sent only if the function has that parameter,
		// so functions without it can share this base. The value is the constant's name, e.g.
		// "INCREMENT".
		setImportParameterIfAvailable(IMPORT_PARAMETER_UPDATE_MODE, updateMode.name());
	}
}
