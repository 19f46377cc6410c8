/*
 * Removes one external analysis upload, identified by the commit descriptor passed as the job
 * parameter. It first checks whether the upload is integrated by reading the result index at the
 * commit's timestamp, on the commit's branch and then on the default branch. If it is not
 * integrated, only the stored unintegrated commit is dropped from the status and session indexes.
 * Otherwise, inside a temporary on-disk store factory, the coverage delta entry is removed, the
 * commit is deleted through the modifier, and a rollback may be scheduled. A commit the modifier
 * cannot find is logged, and the code returns before that last step.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Instantly deletes a single external analysis upload from the history. */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@SuppressWarnings("resource")
	@Override
	public void execute() throws StorageException {
		// The commit to delete comes from the parameter rather than the scheduling commit, so
		// scheduling with a commit fails this assertion.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null, "Must not be scheduled with commit");

		CommitDescriptor deleteCommit = CommitDescriptor.fromStringRepresentation(jobDescriptor.getParameter());
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openRawProjectStorageSystem(jobDescriptor.getInternalProjectId());

		// The early return skips creating the temporary store and the modifier when the upload was
		// never integrated.
		if (!uploadForCommitIsIntegrated(deleteCommit, projectStorageSystem)) {
			ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
			ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
			ExternalAnalysisStatusIndexUtils.deleteStoredUnintegratedUploadCommit(deleteCommit, statusIndex,
					sessionIndex);
			return;
		}

		LOGGER.warn("Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);
		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(tempDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// Deleting an integrated commit changes the history, so it runs with a store factory bound
		// to the temporary directory.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			deleteIntegratedUploadCommit(deleteCommit, storeFactory);
		}, temporaryStorageDirectory);
	}

	@SuppressWarnings("resource")
	private void deleteIntegratedUploadCommit(CommitDescriptor deleteCommit, StoreFactory storeFactory)
			throws StorageException {
		String internalProjectId = jobDescriptor.getInternalProjectId().toString();
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawStorageSystem(internalProjectId);
		ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId),
				storeFactory, "external-analysis-results", ExternalAnalysisResultIndex.class);

		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId))) {
			TestCoverageDeltaIndex index = projectStorageSystem
					.openProjectIndex(TestCoverageDeltaIndex.class, null);
			// The coverage entry is removed before the existence check, so it is removed even when
			// the modifier does not find the commit.
			index.removeEntry(deleteCommit);
			if (!modifier.deleteExistingCommit(deleteCommit)) {
				LOGGER.error("Attempted to delete non-existing commit " + deleteCommit);
				// Returning here skips scheduleRollbackIfNeeded, because nothing was deleted from
				// the result store.
				return;
			}
		}

		modifier.scheduleRollbackIfNeeded(jobDescriptor.getInternalProjectId(), indexLayer);
	}

	/**
	 * Returns true only if the commit info stored at the commit's timestamp equals the commit. For
	 * example, for a commit on branch "feature" at time 100, it reads "feature" at 100; if that
	 * does not match and "feature" is not the default branch, it reads the default branch at 100.
	 * A commit on the default branch is checked once.
	 */
	private boolean uploadForCommitIsIntegrated(CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// note: We do not check the partition for matching

		// check if the upload exists in the commit's branch
		ExternalAnalysisResultIndex resultIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisResultIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (commitsMatch(commit, commitInfo)) {
			return true;
		}

		// check if the upload exists in the default branch
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			// Runs only when the commit is not on the default branch and reads the default branch
			// at the commit's timestamp.
			resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(getDefaultBranchName(), commit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			if (commitsMatch(commit, commitInfo)) {
				return true;
			}
		}

		return false;
	}

	/** @return whether the stored info is for the given commit. */
	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		// A null commit info, meaning no upload is stored at that point, counts as no match;
		// Objects.equals also accepts a null commit from the info.
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// This uses the same concurrency as partition deletion, since both remove commits from the
		// result history.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
