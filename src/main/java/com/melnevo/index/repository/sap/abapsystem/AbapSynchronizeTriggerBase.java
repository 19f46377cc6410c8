/*
 * Runs one scheduled synchronisation of an ABAP system configuration. execute opens the global
 * storage, does nothing in shadow mode, and picks an update mode. It then either schedules an
 * export inside the SAP system (as a bgRFC unit or a batch job) and records it in the asynchronous
 * export index, or fetches and imports the export in the current thread. The configuration id is
 * parsed from the job descriptor parameter on each use and is prepended to log lines, persisted
 * error statuses' exceptions and rethrown messages. Subclasses supply the trigger mode and the
 * synchronizer name used in non-healthy status messages.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousBatchJobExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchrounousBgRfcExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.net.URISyntaxException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronises an ABAP system with Melnevo.
 */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Message contained in errors of exports that failed due to a locking issue.
	 */
	private static final String UNABLE_TO_OBTAIN_LOCK_MESSAGE = "Unable to lock export for configuration id";

	/**
	 * A logger that always prepends a configuration ID to the log messages.
	 */
	private final AbapConfigurationLogger abapConfigurationLogger = new AbapConfigurationLogger();

	/**
	 * The mode in which this trigger runs.
	 */
	protected abstract EUpdateMode getTriggerMode();

	/**
	 * The name of this synchronizer (prepended to non-healthy status messages).
	 */
	protected abstract String getSynchronizerName();

	/**
	 * If shadow mode is enabled, returns without doing anything. If data is
	 * fetched from the SAP system, full synchronisation is configured to run
	 * asynchronously and a full update is due, the exporter is scheduled and the
	 * method returns. Otherwise, the synchronisation runs in the current thread.
	 *
	 * @throws StorageException If an exception occurs when retrieving the data and
	 *                          writing to an index.
	 */
	@Override
	public void execute() throws StorageException {
		// The same storage system is passed to every later step, so the option index, version
		// index and export index all come from one opened instance.
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The check comes first, so in shadow mode no status is written, nothing is exported and
		// no lock is touched.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			// do nothing if shadow mode is enabled
			return;
		}

		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);

		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);
		// INITIAL replaces the subclass mode whenever no repository identifier exists yet, e.g. a
		// FULL trigger on a new configuration runs as INITIAL.
		EUpdateMode updateMode = getUpdateMode(repositoryLocation);

		AbapSystemDescription abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);

		try {
			// All three conditions must hold, so an INITIAL or non-FULL run always goes through
			// the synchronous path, even with asynchronous execution enabled.
			if (abapSystemDescription.fetchFromSapSystem && abapSystemDescription.executeFullSynchronizationAsynchronously
					&& updateMode == EUpdateMode.FULL) {
				scheduleAsynchronousExport(globalStorageSystem, abapSystemDescription, serverOptionIndex);
			} else {
				fetchAndImport(repositoryLocation, updateMode, globalStorageSystem, abapSystemDescription,
						serverOptionIndex);
			}
		} catch (StorageException | URISyntaxException e) {
			// Scheduling failures also arrive here, because scheduleAsynchronousExport wraps
			// RepositoryException in StorageException.
			String message = e.getMessage();
			// For a message "timeout", synchronizer "X" and configuration "sys1", the stored
			// status reads "X: timeout" while the rethrown exception reads "sys1: timeout".
			setConnectionDownStatus(message);
			throw createIdentifiableException(message, e);
		}
	}

	/**
	 * Lock conflicts are recognised only by a substring match of the error message against
	 * UNABLE_TO_OBTAIN_LOCK_MESSAGE; any other message triggers a clear attempt.
	 */
	private void clearAbapHistoryIdLockForLockingUnrelatedErrors(String errorMessage,
			ServerOptionIndex serverOptionIndex, AbapSystemDescription abapSystemDescription) {
		if (errorMessage.contains(UNABLE_TO_OBTAIN_LOCK_MESSAGE)) {
			return;
		}
		try {
			int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(getConfigurationId(), serverOptionIndex,
					abapSystemDescription);
			// Any code other than the success constant is only logged as a warning; no retry is
			// made.
			if (returnCode == AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
				abapConfigurationLogger.info("Successfully cleared ABAP history id lock after failed export.");
			} else {
				abapConfigurationLogger
						.warn("Clearing ABAP history id lock after failed export returned non-zero return code: "
								+ returnCode);
			}
		} catch (StorageException | RepositoryException e) {
			// Failures here are logged and swallowed so that fetchAndImport still rethrows the
			// original export error rather than this one.
			abapConfigurationLogger.error("Unable to clear abap history id lock after failed export.", e);
		}
	}

	private EUpdateMode getUpdateMode(File repositoryLocation) {
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			// if no database exists we do an initial update
			return EUpdateMode.INITIAL;
		}
		return getTriggerMode();
	}

	private void scheduleAsynchronousExport(SchemaAwareStorageSystem globalStorageSystem,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);

		// A repository updater is built only to read the export history id, which the scheduled
		// job receives so it writes under the same history.
		String exportHistoryId = getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex)
				.getExportHistoryId();

		AsynchronousAbapExportIndex asynchronousAbapExportIndex = getAsynchronousAbapExportIndex(globalStorageSystem);

		try {
			String jobUnitId;
			// Both branches yield a job unit id; the bgRFC flag is stored alongside it so the
			// index knows which mechanism the id belongs to.
			if (abapSystemDescription.useBgRfcForAsynchronousSynchronization) {
				jobUnitId = scheduleAsynchronousBgRfcExport(abapSystemDescription, globalSapConnectionOption,
						exportHistoryId);
			} else {
				jobUnitId = scheduleAsynchronousBatchExport(abapSystemDescription, globalSapConnectionOption,
						exportHistoryId);
			}

			// Reached only after scheduling succeeded, so a failed schedule leaves no entry in the
			// index.
			asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(jobUnitId,
					abapSystemDescription.useBgRfcForAsynchronousSynchronization, getConfigurationId());

			abapConfigurationLogger.info("Scheduled asynchronous execution of ABAP export under unit id " + jobUnitId);
		} catch (RepositoryException e) {
			// The raw job parameter is used here; execute later prepends the configuration id to
			// this message.
			throw new StorageException("Failed to schedule ABAP exporter for system " + jobDescriptor.getParameter(),
					e);
		}
	}

	private String scheduleAsynchronousBgRfcExport(AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapConnectionOption, String exportHistoryId)
			throws RepositoryException {
		AsynchrounousBgRfcExportScheduler exportScheduler = new AsynchrounousBgRfcExportScheduler(
				getConfigurationId(), abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		return exportScheduler.queueExportJob();
	}

	private String scheduleAsynchronousBatchExport(AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapConnectionOption, String exportHistoryId)
			throws RepositoryException {
		AsynchronousBatchJobExportScheduler exportScheduler = new AsynchronousBatchJobExportScheduler(
				getConfigurationId(), abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		// The batch job name is only logged; the value returned and stored is the scheduler's job
		// unit id.
		String batchJob = exportScheduler.scheduleBatchJob();
		abapConfigurationLogger.info("Scheduled batch job in SAP system under job " + batchJob);
		return exportScheduler.getJobUnitId();
	}

	private static AsynchronousAbapExportIndex getAsynchronousAbapExportIndex(
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);
	}

	private void fetchAndImport(File repositoryLocation, EUpdateMode updateMode,
			SchemaAwareStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription,
			ServerOptionIndex serverOptionIndex) throws StorageException, URISyntaxException {
		try {
			GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);

			AbapRepositoryUpdater repositoryUpdater = getRepositoryUpdater(globalStorageSystem, abapSystemDescription,
					serverOptionIndex);

			// The importer calls this factory with a mode, so one run can create retrievers for
			// different update modes; each one reads the export history id from the same updater
			// at creation time.
			Function<EUpdateMode, SynchronousAbapExportRetriever> abapExportRetrieverFactory = getExportRetrieverFactory(
					abapSystemDescription, globalSapConnectionOption, repositoryUpdater);
			AbapRepositoryImporter abapRepositoryImporter = new AbapRepositoryImporter(repositoryUpdater,
					jobDescriptor.getParameter(), abapExportRetrieverFactory,
					new AbapScovRestarter(getConfigurationId(), abapSystemDescription, globalSapConnectionOption),
					abapSystemDescription, abapConfigurationLogger);
			// Passing setConnectionStatus lets the importer persist intermediate health states
			// while it runs.
			UpdateResult result = abapRepositoryImporter.fetchAndImport(updateMode, repositoryLocation,
					this::setConnectionStatus);
			// The version is stored only when the importer reported one; otherwise the previously
			// stored version stays.
			if (result.getSapVersion().isPresent()) {
				storeSystemVersion(getConfigurationId(), result.getSapVersion().get(), globalStorageSystem);
			}

		} catch (StorageException e) {
			String message = e.getMessage();

			// when the export failed we want to clear the abap history id lock if it was
			// created. We only want to do that for errors caused by the export itself, not
			// due to a (concurrent) locking. Otherwise, a locking issue would clear a lock
			// from an export actively reading the data from the system.
			clearAbapHistoryIdLockForLockingUnrelatedErrors(message, serverOptionIndex, abapSystemDescription);
			// Rethrown unchanged so execute can set the ERROR status and add the configuration id.
			throw e;
		}
	}

	private void setConnectionDownStatus(String message) {
		setConnectionStatus(ProjectConnectorStatus.EConnectorStatus.ERROR, message);
	}

	private void setConnectionStatus(ProjectConnectorStatus.EConnectorStatus status, String message) {
		String messageWithSynchronizerName = message;
		// HEALTHY messages are stored as given; every other status gets the synchronizer name
		// prefixed.
		if (status != ProjectConnectorStatus.EConnectorStatus.HEALTHY) {
			messageWithSynchronizerName = getSynchronizerName() + ": " + message;
		}
		// A failure to persist the status is only logged, so status bookkeeping never aborts or
		// masks the synchronisation result.
		try {
			AbapConnectorHealthStatusPersister.setConnectionStatus(indexLayer, getConfigurationId(), status,
					messageWithSynchronizerName);
		} catch (StorageException e) {
			abapConfigurationLogger.error(
					"Could not save status of connection to SAP system, " + getConfigurationId() + ": " + e);
		}
	}

	private static void storeSystemVersion(String connection, SapVersion version,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		SapVersionIndex versionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		versionIndex.setVersion(connection, version);
	}

	private static GlobalSapSystemConnectionOption getSapConnectionOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// The connection option comes from one global server option, shared by every ABAP
		// configuration rather than read per configuration.
		return ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
				GlobalSapSystemConnectionOption.class, serverOptionIndex);
	}

	/**
	 * Creates a helper class for retrieving data from the SAP system and inserting
	 * it into the audit database of the component.
	 */
	private AbapRepositoryUpdater getRepositoryUpdater(SchemaAwareStorageSystem globalStorageSystem,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// A new updater is built on each call; the asynchronous and synchronous paths each
		// construct their own instance.
		return new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.enableArchive,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, indexLayer);
	}

	private Function<EUpdateMode, SynchronousAbapExportRetriever> getExportRetrieverFactory(
			AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapConnectionOption, AbapRepositoryUpdater repositoryUpdater) {
		return mode -> new SynchronousAbapExportRetriever(getConfigurationId(), abapSystemDescription,
				globalSapConnectionOption, repositoryUpdater.getExportHistoryId(), mode);
	}

	private String getConfigurationId() {
		// The configuration id is the second element (the selector) of the pair parsed from the
		// job parameter, recomputed on every call rather than cached.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/**
	 * Accepts any object because logger calls pass arbitrary messages; string concatenation turns
	 * a null message into the text "null".
	 */
	private String prependConfigurationId(Object message) {
		return getConfigurationId() + ": " + message;
	}

	/**
	 * Declared as an inner, non-static class so its methods can call prependConfigurationId of the
	 * enclosing trigger instance.
	 */
	public class AbapConfigurationLogger {

		/**
		 * The logger category is always the base class, so messages from all subclasses share one
		 * category and are told apart only by the configuration id prefix.
		 */
		private final Logger LOGGER = LogManager.getLogger(AbapSynchronizeTriggerBase.class);

		public void debug(Object message) {
			LOGGER.debug(prependConfigurationId(message));
		}

		public void debug(Object message, Throwable throwable) {
			LOGGER.debug(prependConfigurationId(message), throwable);
		}

		public void info(Object message) {
			LOGGER.info(prependConfigurationId(message));
		}

		public void info(Object message, Throwable throwable) {
			LOGGER.info(prependConfigurationId(message), throwable);
		}

		public void warn(Object message) {
			LOGGER.warn(prependConfigurationId(message));
		}

		public void warn(Object message, Throwable throwable) {
			LOGGER.warn(prependConfigurationId(message), throwable);
		}

		public void error(Object message) {
			LOGGER.error(prependConfigurationId(message));
		}

		public void error(Object message, Throwable throwable) {
			LOGGER.error(prependConfigurationId(message), throwable);
		}
	}
}
