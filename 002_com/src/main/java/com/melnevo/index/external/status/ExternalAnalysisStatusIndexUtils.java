package com.melnevo.index.external.status;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class for {@link ExternalAnalysisStatusIndex}.
 */
public class ExternalAnalysisStatusIndexUtils {

	/**
	 * Deletes the external analysis session and the processing status belonging to the given commit, if present.
	 */
	public static void deleteCommitStatusInfo(
			CommitDescriptor commit,
			ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// The session and the status are deleted independently, so either one may be missing
		// without an error.
		String sessionId = sessionIndex.getSessionIdByCommit(commit);
		if (sessionId != null) {
			sessionIndex.deleteSession(sessionId);
		}

		ExternalAnalysisStatusInfo statusInfo = statusIndex.getStatus(commit);
		if (statusInfo != null) {
			statusIndex.removeStatus(statusInfo);
		}
	}

	/**
	 * Removes all processing steps from the given upload except the {@link EExternalAnalysisProcessingStatus#UPLOADED}
	 * and {@link EExternalAnalysisProcessingStatus#STORED} steps.
	 */
	public static void removeReanalyzableProcessingStepsFromUpload(ExternalAnalysisStatusInfo statusInfo) {
		// Only uploads may be trimmed, since non-upload entries are deleted rather than trimmed.
		Preconditions.checkArgument(statusInfo.isUpload());

		// The list returned by getProcessingSteps is changed in place, so it must be modifiable.
		// Steps are kept or dropped by status only, regardless of whether they succeeded.
		statusInfo.getProcessingSteps().removeIf(
				step -> !EnumSet.of(EExternalAnalysisProcessingStatus.UPLOADED,
						EExternalAnalysisProcessingStatus.STORED).contains(step.getStatus()));
	}

}
