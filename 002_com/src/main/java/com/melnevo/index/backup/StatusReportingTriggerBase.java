package com.melnevo.index.backup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of triggers that run a backup operation whose status is kept in a global status index. The job parameter
 * is the key of the status in that index; the status is loaded before {@link #performAction()} and stored after it
 * (also if the action fails, then with {@link EBackupStatus#FAILURE}).
 *
 * @param <S>
 *            the status type
 * @param <I>
 *            the index holding the statuses
 */
public abstract class StatusReportingTriggerBase<S extends BackupStatusBase, I extends SerializationBasedValueIndex<S>>
		extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The class of the status index. */
	private final Class<I> statusIndexClass;

	/** The status of the running operation (set while {@link #performAction()} runs). */
	protected S status;

	/** Creates the trigger whose status is kept in the index of the class. */
	protected StatusReportingTriggerBase(Class<I> statusIndexClass) {
		this.statusIndexClass = statusIndexClass;
	}

	@Override
	public void execute() throws Exception {
		String statusKey = jobDescriptor.getParameter();
		I statusIndex = indexLayer.openGlobalIndex(statusIndexClass);
		status = statusIndex.getValue(statusKey);
		if (status == null) {
			LOGGER.error("No status stored for " + getClass().getSimpleName() + " job " + statusKey);
			return;
		}
		try {
			performAction();
		} catch (StorageException | RuntimeException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed: " + e.getMessage());
			LOGGER.error(getClass().getSimpleName() + " failed", e);
		} finally {
			statusIndex.setValue(statusKey, status);
		}
	}

	/** Performs the operation, reporting its progress and outcome in {@link #status}. */
	protected abstract void performAction() throws StorageException;
}
