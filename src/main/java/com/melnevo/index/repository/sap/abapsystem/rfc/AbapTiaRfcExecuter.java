package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Made for communication with Melnevo's TIA implementation in the ABAP system.
 */
public class AbapTiaRfcExecuter extends AbapRfcFunctionExecuterBase {

	/**
	 * Prefix of the names of the TIA functions in the ABAP system that are exposed via RFC
	 */
	public static final String FUNCTION_NAME_TIA_PREFIX = "Z_CQSE_TIA_";

	/** The username of the current user at the SAP system. */
	public static final String IMPORT_PARAMETER_USER_NAME = "I_USER_NAME";

	/** The unique ID of a test. */
	public static final String IMPORT_PARAMETER_TEST_KEY = "I_TEST_KEY";

	/** The duration of the test. */
	public static final String IMPORT_PARAMETER_DURATION = "I_DURATION";

	/** The test's result */
	public static final String IMPORT_PARAMETER_RESULT = "I_RESULT";

	/** The name of the test. */
	public static final String IMPORT_PARAMETER_TEST_NAME = "I_TEST_NAME";

	/** The test's output, if any. */
	public static final String IMPORT_PARAMETER_TEST_OUTPUT = "I_MESSAGE";

	/**
	 * A comma-separated list of patterns that match namespaces that should be included in the
	 * coverage report.
	 */
	public static final String IMPORT_PARAMETER_INCLUDED_NAMESPACES = "I_INCLUDED_NAMESPACES";

	/**
	 * A comma-separated list of patterns that match namespaces that should be excluded in the
	 * coverage report.
	 */
	public static final String IMPORT_PARAMETER_EXCLUDED_NAMESPACES = "I_EXCLUDED_NAMESPACES";

	/**
	 * Skip the report generation.
	 */
	public static final String IMPORT_PARAMETER_SKIP_REPORT = "I_SKIP_REPORT";

	/** The return message. */
	public static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_MESSAGE";

	/** This log is used for debugging. */
	public static final String EXPORT_PARAMETER_LOG = "E_LOG";

	/** The user that initiated the operation on the SAP system. */
	private final String sapUser;

	/** Optional parameters that are not used in all RFC calls. */
	private final Map<String, String> optionalParameters;

	/**
	 * Creates a new instance
	 *
	 * @param user
	 *            the user initiating the test
	 * @param functionPostfix
	 *            the postfix of the TIA function, e.g. START_REC for Z_CQSE_TIA_START_REC
	 * @param sapConfigurationId
	 *            the SAP configuration ID of the test's SAP connection
	 * @param abapSystemDescription
	 *            local SAP settings for the connection
	 * @param serverOptionIndex
	 *            index with global SAP settings
	 * @param optionalParameters
	 *            parameters that are only used by a subset of the RFC calls
	 */
	public AbapTiaRfcExecuter(String user, String functionPostfix, String sapConfigurationId,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex,
			Map<String, String> optionalParameters) throws StorageException {
		// The full RFC function name is the prefix plus the postfix, e.g. Z_CQSE_TIA_END_REC;
		// global connection settings are read from the "sap.abap.global" option.
		super(sapConfigurationId, FUNCTION_NAME_TIA_PREFIX + functionPostfix, abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		this.sapUser = user;
		this.optionalParameters = optionalParameters;
	}

	/**
	 * The user name is always sent; the optional parameters are then sent as given, so a key equal
	 * to I_USER_NAME is set again after it.
	 */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_USER_NAME, sapUser);
		for (Map.Entry<String, String> parameter : optionalParameters.entrySet()) {
			setImportParameter(parameter.getKey(), parameter.getValue());
		}
	}

	/**
	 * Returns the result message from the server
	 */
	public String getReturnMessage() {
		// Reads the E_RETURN_MESSAGE export parameter, which holds the function's answer as a
		// string.
		return getStringExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
