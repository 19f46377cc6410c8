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
	 * Deletes an upload that was stored but never integrated into the results: its status, its import session and the
	 * mapping from the commit to the session.
	 */
	public static void deleteStoredUnintegratedUploadCommit(CommitDescriptor commit,
			ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		deleteCommitStatusInfo(commit, statusIndex, sessionIndex);
		sessionIndex.deleteCommit(commit);
	}

	/**
	 * Deletes all uploads of the given partition that were stored but not yet integrated, i.e. whose import session
	 * still exists (integration deletes the session).
	 */
	public static void deleteStoredUnintegratedUploadCommits(String partition,
			ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		for (CommitDescriptor commit : statusIndex.getCommitsForPartition(partition).extractFirstList()) {
			String sessionId = sessionIndex.getSessionIdByCommit(commit);
			if (sessionId != null && sessionIndex.getSessionInfo(sessionId).isPresent()) {
				deleteStoredUnintegratedUploadCommit(commit, statusIndex, sessionIndex);
			}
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
