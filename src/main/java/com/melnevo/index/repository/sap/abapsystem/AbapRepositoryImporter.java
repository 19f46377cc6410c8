/*
 * Builds where an ABAP update comes from and drives the repository update for one SAP system.
 * fetchAndImport either processes the export zips already in the working directory, or first
 * fetches a new export zip from the SAP system and saves it there. It then has
 * AbapRepositoryUpdater import it into Git, and restarts SCOV when the result reports outdated
 * coverage data. If an incremental update fails with a GitBridgeException, the oldest zip is moved
 * aside and a RECOVERY export is fetched and imported instead.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Performs ABAP sources import by fetching the update from an SAP system and
 * then synchronizing the files of the repository.
 */
class AbapRepositoryImporter {

	private final String sapSystemId;
	private final AbapSystemDescription abapSystemDescription;
	/**
	 * Yields a retriever set up for the requested mode. The recovery path calls it with
	 * EUpdateMode.RECOVERY regardless of the mode the caller passed in.
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapRepositoryUpdater repositoryUpdater;
	private final AbapScovRestarter abapScovRestarter;
	private final AbapSynchronizeTriggerBase.AbapConfigurationLogger abapConfigurationLogger;

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater, String sapSystemId,
						   Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactoy,
						   AbapScovRestarter abapScovRestarter, AbapSystemDescription abapSystemDescription,
						   AbapSynchronizeTriggerBase.AbapConfigurationLogger abapConfigurationLogger) {
		this.sapSystemId = sapSystemId;
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactoy;

		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
		this.abapConfigurationLogger = abapConfigurationLogger;
	}

	UpdateResult fetchAndImport(EUpdateMode updateMode, File repositoryLocation,
								BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException {
		// Without fetching, only zips already present in the working directory are imported. No
		// SAP call, SCOV check or recovery retry takes place on this path.
		if (!abapSystemDescription.fetchFromSapSystem) {
			try {
				return repositoryUpdater.updateRepository(updateMode, fetchImportStatusReporter);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}

		try {
			// The updater imports every zip in the working directory, not just the one fetched
			// here, so leftovers from earlier runs are processed too.
			UpdateResult lastResult = executeSynchronousUpdate(updateMode, fetchImportStatusReporter);
			if (lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}
			return lastResult;
		} catch (GitBridgeException e) {
			// Only an incremental failure triggers the recovery retry; a failed FULL or RECOVERY
			// run is reported as a StorageException. The recovery path returns its result without
			// the coverage check.
			if (updateMode == EUpdateMode.INCREMENT) {
				return retryWithRecoveryExport(repositoryLocation, e, fetchImportStatusReporter);
			}
			throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation
					+ "' with full update.", e);
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode,
												  BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException, GitBridgeException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// A null zip means the SAP system delivered no content, so no file was written. Any update
		// still registered for this configuration is then marked canceled, and an empty result is
		// returned without touching the Git repository.
		if (zipFile == null) {
			abapConfigurationLogger.info("No ABAP code changes from SAP system to update.");
			repositoryUpdater.cancelUpdates();
			return UpdateResult.nothingUpdated();
		}
		return repositoryUpdater.updateRepository(updateMode, fetchImportStatusReporter);
	}

	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode) throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
			zipContent = retriever.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException("Failed to fetch ABAP source code for system " + sapSystemId, e);
		}
		// An empty byte array counts as no change, the same as null, so no zero-length zip is ever
		// written to the working directory.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
	}

	private void tryRestartScov() throws StorageException {
		try {
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			// A failed restart is only logged at error level and does not throw. Only a
			// RepositoryException from the RFC call aborts the import.
			if (response.restartSuccess) {
				abapConfigurationLogger.warn("Coverage data is outdated. SCOV was restarted: " + response.statusMessage);
			} else {
				abapConfigurationLogger.error("Coverage data is outdated. Restarting SCOV failed: " + response.statusMessage);
			}
		} catch (RepositoryException r) {
			throw new StorageException("Coverage data is outdated. Restarting SCOV failed.", r);
		}
	}

	private UpdateResult retryWithRecoveryExport(File repositoryLocation, GitBridgeException e,
												 BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException {
		try {
			abapConfigurationLogger.warn("Error during incremental update of ABAP repository at '" + repositoryLocation
					+ "'. Trying to synchronize repository by requesting a full update.", e);
			// Moves the oldest export zip out of the working directory before the retry, so the
			// next run does not import it again. It is archived when archiving is enabled and
			// deleted otherwise.
			repositoryUpdater.archiveOldestZip();
			return executeSynchronousUpdate(EUpdateMode.RECOVERY, fetchImportStatusReporter);
		} catch (GitBridgeException eRetry) {
			throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation
					+ "' with recovery update.", eRetry);
		}
	}
}
