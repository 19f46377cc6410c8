/*
 * Fetches ABAP source exports from an SAP system and imports them into the local Git repository
 * through the repository updater. fetchAndImport either imports only the zips already in the
 * working directory, or first fetches a zip through a retriever built for the update mode and
 * saves it there. When the import result reports outdated or missing coverage data, a SCOV restart
 * is requested. A failed incremental import is retried once in recovery mode after the oldest
 * working zip is removed; any other failure becomes a StorageException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.Function;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Responsible for fetching and importing new ABAP repository updates from SAP systems.
 */
class AbapRepositoryImporter {

	private final String sapSystemId;
	private final AbapSystemDescription abapSystemDescription;
	/**
	 * Applied once per fetch, so the recovery retry gets a retriever built for RECOVERY rather
	 * than reusing the incremental one.
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapRepositoryUpdater repositoryUpdater;
	private final AbapScovRestarter abapScovRestarter;
	private final AbapSynchronizeTriggerBase.AbapConfigurationLogger abapConfigurationLogger;

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater, String sapSystemId,
						   Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
						   AbapScovRestarter abapScovRestarter,
						   AbapSystemDescription abapSystemDescription,
						   AbapSynchronizeTriggerBase.AbapConfigurationLogger abapConfigurationLogger) {
		this.sapSystemId = sapSystemId;
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
		this.abapConfigurationLogger = abapConfigurationLogger;
	}

	/**
	 * Updates an ABAP repository at the given location by fetching export zips from
	 * the SAP systems (depending on the synchronization mode).
	 * <p>
	 * Afterwards the update is imported into a local Git repository using the AbapGitImporter.
	 *
	 * @throws StorageException if an error occurs during the synchronisation or the Git import.
	 */
	UpdateResult fetchAndImport(EUpdateMode updateMode, File repositoryLocation) throws StorageException {
		// Without fetching, neither the coverage check nor the recovery retry runs; a Git failure
		// fails directly.
		if (!abapSystemDescription.fetchFromSapSystem) {
			try {
				return repositoryUpdater.updateRepository(updateMode);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}

		try {
			UpdateResult lastResult = executeSynchronousUpdate(updateMode);
			if (lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}

			return lastResult;
		} catch (GitBridgeException e) {
			// Only INCREMENT falls back to recovery, and the retry runs in RECOVERY mode, so a
			// failing recovery cannot trigger another retry.
			if (updateMode == EUpdateMode.INCREMENT) {
				return retryWithRecoveryExport(repositoryLocation, e);
			} else {
				throw new StorageException(
						"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.",
						e);
			}
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode)
			throws StorageException, GitBridgeException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// A null file means the export was empty; the pending update ID is marked canceled and the
		// importer is not run at all.
		if (zipFile == null) {
			abapConfigurationLogger.info("No ABAP code changes to update.");
			repositoryUpdater.cancelUpdates();
			return UpdateResult.nothingUpdated();
		}
		return repositoryUpdater.updateRepository(updateMode);
	}

	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode) throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
			zipContent = retriever.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException("Failed to fetch ABAP source code for system " + sapSystemId, e);
		}

		// Null and zero-length content are both treated as "no changes", so no empty zip is ever
		// written to the working directory.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}
		// The saved zip lands in the working directory, where updateRepository picks it up
		// together with any zips left there earlier.
		return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
	}

	private void tryRestartScov() throws StorageException {
		try {
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			// The restart outcome is only logged; the import result is still returned unchanged.
			abapConfigurationLogger.warn("Coverage data is outdated. " + response.statusMessage);
		} catch (RepositoryException r) {
			throw new StorageException("Coverage data is outdated. Initiating SCOV restart failed.", r);
		}
	}

	private UpdateResult retryWithRecoveryExport(File repositoryLocation, GitBridgeException e) throws StorageException {
		try {
			abapConfigurationLogger.warn(
					"Error during incremental update of ABAP repository at '" + repositoryLocation
							+ "'. Trying to synchronize repository by requesting a full update.", e);
			// The oldest working zip is archived, or deleted when archiving is disabled, so the
			// recovery import does not process it again.
			repositoryUpdater.archiveOldestZip();
			return executeSynchronousUpdate(EUpdateMode.RECOVERY);
		} catch (GitBridgeException eRetry) {
			throw new StorageException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.",
					eRetry);
		}
	}
}
