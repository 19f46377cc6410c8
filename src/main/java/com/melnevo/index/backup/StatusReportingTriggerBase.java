package com.melnevo.index.backup;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;

/**
 * Base class of triggers that run an operation (e.g. a backup or an instance comparison) whose status is kept in a
 * global status index. The job parameter is the key of the status in that index; the status is loaded before
 * {@link #performAction()} and stored after it, also if the action fails (a {@link BackupStatusBase} status is then
 * set to {@link EBackupStatus#FAILURE}; other statuses record their failure themselves).
 *
 * @param <S>
 *            the status type
 * @param <I>
 *            the index holding the statuses
 */
public abstract class StatusReportingTriggerBase<S extends Serializable, I extends SerializationBasedValueIndex<S>>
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
		// The job parameter is the status key. The trigger must be scheduled with a key that is
		// already stored in the index.
		String statusKey = jobDescriptor.getParameter();
		I statusIndex = indexLayer.openGlobalIndex(statusIndexClass);
		status = statusIndex.getValue(statusKey);
		// Without a stored status nothing runs and nothing is written back.
		if (status == null) {
			LOGGER.error("No status stored for " + getClass().getSimpleName() + " job " + statusKey);
			return;
		}
		try {
			performAction();
		} catch (SolmeRioException | RuntimeException e) {
			// Only SolmeRio and runtime exceptions are caught here. Other exceptions and errors
			// still save the status in finally, then propagate.
			if (status instanceof BackupStatusBase) {
				((BackupStatusBase) status).setStatusAndMessage(EBackupStatus.FAILURE, "Failed: " + e.getMessage());
			}
			LOGGER.error(getClass().getSimpleName() + " failed", e);
		} finally {
			// The status is written back even after a failure, so the outcome stays visible in the
			// index.
			statusIndex.setValue(statusKey, status);
		}
	}

	/** Performs the operation, reporting its progress and outcome in {@link #status}. */
	protected abstract void performAction() throws SolmeRioException;
}
