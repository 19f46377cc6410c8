/*
 * Records one statistics entry per precommit task in a global, compressed index, keyed by project,
 * username and task token. storeNewTask builds the entry from the upload map, keeping only counts
 * of changed and deleted files and the total content length, plus the creation time. terminateTask
 * and logPollingEvent each read the entry, change it and write it back while holding a lock the
 * store gives for the project id. storeNewTask writes without that lock. Both updates need an
 * earlier storeNewTask for the same key; otherwise they log a warning and change nothing.
 */
package com.melnevo.index.precommit;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Centrally tracked statistics about all precommit tasks in the system.
 */
@Index(name = PrecommitStatisticsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class PrecommitStatisticsIndex extends SerializationBasedValueIndex<PrecommitStatisticsIndex.PrecommitTaskInfo>
		implements IGlobalIndex {

	public static final String INDEX_NAME = "precommit-statistics";

	private static final Logger LOGGER = LogManager.getLogger();

	public PrecommitStatisticsIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return INDEX_NAME;
	}

	/**
	 * Stores statistics about a new task. Only counts derived from the upload
	 * data are kept, not the file contents themselves.
	 */
	public void storeNewTask(InternalProjectId internalProjectId, String precommitTaskToken, User user,
			Map<String, String> uploadData, String repositoryParentBranchName) throws StorageException {
		// The new entry starts with zero polls and no termination time or reason.
		setValue(buildKey(internalProjectId, precommitTaskToken, user),
				new PrecommitTaskInfo(internalProjectId, precommitTaskToken, user, uploadData,
						repositoryParentBranchName));
	}

	/** Logs the termination time and reason for the tasks. */
	public void terminateTask(InternalProjectId internalProjectId, String taskToken, User user,
			EPrecommitTaskTerminationReason terminationReason) throws StorageException {
		String key = buildKey(internalProjectId, taskToken, user);
		// The lock is named by project id, so all tasks of one project share it while the entry is
		// read, changed and written.
		Lock lock = store.obtainLock(internalProjectId.toString());
		lock.lock();

		try {
			PrecommitTaskInfo entry = getValue(key);
			// A missing entry means storeNewTask never ran for this project, user and token, so
			// nothing is written.
			if (entry == null) {
				LOGGER.warn("Could not log end of precommit task " + taskToken + " for user " + user
						+ " (did not find initial task log entry)");
				return;
			}
			entry.terminateTask(terminationReason);
			// Written back before the finally block releases the lock, so the read and the write
			// stay under the same lock.
			setValue(key, entry);
		} finally {
			lock.unlock();
		}
	}

	/** Counts a polling request for the given task. */
	public void logPollingEvent(InternalProjectId internalProjectId, String taskToken, User user)
			throws StorageException {
		String key = buildKey(internalProjectId, taskToken, user);
		Lock lock = store.obtainLock(internalProjectId.toString());
		lock.lock();
		try {
			PrecommitTaskInfo entry = getValue(key);
			if (entry == null) {
				LOGGER.warn("Could not polling event of precommit task " + taskToken + " for user " + user
						+ " (did not find initial task log entry)");
				return;
			}
			// Same read, change and write-back pattern as terminateTask, under the same
			// per-project lock.
			entry.incrementPolls();
			setValue(key, entry);
		} finally {
			lock.unlock();
		}
	}

	private static String buildKey(InternalProjectId projectId, String taskToken, User user) {
		// Project id "p1", user "u1" and token "t9" give the key "p1!#!u1!#!t9". Username comes
		// before token, so the same token under another user is a separate entry.
		return projectId.toString() + "!#!" + user.getUsername() + "!#!" + taskToken;
	}

	/** Statistics about a single precommit task. */
	public static class PrecommitTaskInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public final InternalProjectId projectId;
		public final String precommitTaskToken;
		public final String username;
		public final int numberOfNewOrChangedFiles;
		public final int numberOfDeletedFiles;
		public final long numberOfContentChars;
		public final String repositoryParentBranchName;
		/**
		 * Starts at 0 and changes only through incrementPolls.
		 */
		private int numberOfPolls = 0;
		public final Instant taskCreationInstant;
		/**
		 * Stays null until terminateTask runs; a later termination overwrites both the time and
		 * the reason.
		 */
		private @Nullable Instant taskTerminationInstant;
		private @Nullable EPrecommitTaskTerminationReason taskTerminationReason;

		private PrecommitTaskInfo(InternalProjectId projectId, String precommitTaskToken, User user,
				Map<String, String> fileToContentMapping, String repositoryParentBranchName) {
			this.projectId = projectId;
			this.precommitTaskToken = precommitTaskToken;
			this.username = user.getUsername();
			this.repositoryParentBranchName = repositoryParentBranchName;

			// Calculate statistics based on file list
			List<Map.Entry<String, String>> newOrChangedFiles = fileToContentMapping.entrySet().stream()
					.filter(entry -> entry.getValue() != null).toList();
			// Not null = new or changed file
			this.numberOfNewOrChangedFiles = newOrChangedFiles.size();
			// Null = deleted file
			this.numberOfDeletedFiles = fileToContentMapping.size() - newOrChangedFiles.size();
			// For the map {a:"abc", b:null, c:"hello"}, the counts are 2 new or changed files, 1
			// deleted file and 3+5=8 content chars. Each length is widened to long before summing,
			// so large uploads cannot overflow an int sum.
			this.numberOfContentChars = newOrChangedFiles.stream()
					.map(fileEntry -> fileEntry.getValue().length())
					.mapToLong(x -> (long) x).sum();
			// Taken when the entry is built, which is when storeNewTask runs.
			this.taskCreationInstant = Instant.now();
		}

		private void incrementPolls() {
			this.numberOfPolls++;
		}

		private void terminateTask(EPrecommitTaskTerminationReason terminationReason) {
			// Uses the time of this call, not a time passed in by the caller.
			this.taskTerminationInstant = Instant.now();
			this.taskTerminationReason = terminationReason;
		}

		public @Nullable Instant getTaskTerminationInstant() {
			return taskTerminationInstant;
		}

		public int getNumberOfPolls() {
			return numberOfPolls;
		}

		public @Nullable EPrecommitTaskTerminationReason getTaskTerminationReason() {
			return taskTerminationReason;
		}
	}

	/** Reasons why a precommit task terminated. */
	public enum EPrecommitTaskTerminationReason {

		SUCCESSFUL_TERMINATION,

		PRECOMMIT_BRANCH_PURGED;

	}

}
