package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.File;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Executes the ABAP RFC function for clearing the lock of a history id.
 */
public class ClearHistoryIdExecuter extends AbapRfcFunctionExecuterBase {

	/** to prevent JCo destination name conflicts */
	private static final String JCO_DESTINATION_PREFIX = "clearLock_";

	/** name of the RFC function */
	private static final String FUNCTION_CLEAR_HISTORY_ID_LOCK = "/CQSE/CLEAR_HISTORY_ID_LOCK";

	/** Parameter for the ABAP RFC function */
	private static final String IMPORT_PARAMETER_HISTORY_ID = "I_HISTORY_ID";

	/** Parameter for the ABAP RFC return value */
	private static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_CODE";

	/** Name of the sap configuration */
	private String sapConfigurationId;

	/** Index of the server options, used to locate the repository. */
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Constructor.
	 *
	 * @param sapConfiguraitonId
	 *            name of the JCo connection
	 * @param abapSystemDescription
	 *            {@link AbapSystemDescription} for JCo connection setup
	 * @param serverOptionIndex
	 *            {@link ServerOptionIndex} for JCo connection setup
	 * @throws StorageException
	 *             if global SAP system configuration could not be accessed
	 */
	public ClearHistoryIdExecuter(String sapConfiguraitonId, AbapSystemDescription abapSystemDescription,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The prefix gives this executer a separate JCo destination name from other executers for
		// the same configuration, so their properties are kept apart.
		super(JCO_DESTINATION_PREFIX + sapConfiguraitonId, FUNCTION_CLEAR_HISTORY_ID_LOCK, abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		this.sapConfigurationId = sapConfiguraitonId;
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	protected void setImportParameters() throws SolmeRioException {
		File repositoryLocation;
		try {
			// Each failure is rethrown as SolmeRioException, which the base class turns into
			// SapSystemCommunicationException.
			repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(sapConfigurationId, serverOptionIndex);
		} catch (StorageException e) {
			throw new SolmeRioException("Unable to determine repository location for " + sapConfigurationId, e);
		}
		// Checked before the getOrCreate call so that no new identifier is created; clearing a
		// lock only makes sense for an identifier that already exists.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			throw new SolmeRioException("No repository identifier file found at " + repositoryLocation);
		}

		String repositoryIdentifier;
		try {
			repositoryIdentifier = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(repositoryLocation,
					sapConfigurationId);
		} catch (StorageException e) {
			throw new SolmeRioException("Repository identifier cannot be read at " + repositoryLocation, e);
		}
		setImportParameter(IMPORT_PARAMETER_HISTORY_ID, repositoryIdentifier);
	}

	/**
	 * Returns the return code of the RFC function.
	 */
	public int getReturnCode() {
		return getIntExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
