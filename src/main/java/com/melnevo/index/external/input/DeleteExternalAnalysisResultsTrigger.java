/*
 * Removes external analysis data for every commit queued in the project's deletion index, then
 * clears those commits from the queue. execute reads the queued commits and, inside a temporary
 * on-disk store factory, removes them from the test coverage delta index and through the upload
 * index modifier. It then deletes their status and session entries. Removing the commits from the
 * queue is the last step, so if any earlier step throws, they stay queued. The project id is kept
 * in a field set by execute and read by both helper methods, so those helpers only work after
 * execute has set it.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This trigger deletes all external analysis results for the commits that are
 * registered in the {@link ExternalAnalysisDeletionIndex}. When deleting an
 * entry, it removes all references to this entry in the upload index, the
 * {@link ExternalAnalysisResultIndex}, the test coverage delta and the
 * {@link ExternalAnalysisStatusIndex}.
 */
public class DeleteExternalAnalysisResultsTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Project ID of the <b>current</b> project store. */
	private InternalProjectId internalProjectId;

	@Override
	public void execute() throws StorageException {
		// The trigger works on a whole project rather than on one commit, so a job scheduled with
		// a commit fails this assertion.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null, "Must not be scheduled with commit");

		// Stored in the field because the helpers reached through the store-factory lambda read it
		// instead of taking it as a parameter.
		internalProjectId = jobDescriptor.getInternalProjectId();
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		Set<CommitDescriptor> commits = externalAnalysisDeletionIndex.getCommits();
		// With nothing queued, the method returns before any temporary directory or store factory
		// is created.
		if (commits.isEmpty()) {
			return;
		}

		File temporaryStorageDirectory;
		try {
			// IOException is wrapped so that the method keeps its StorageException-only signature.
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(tempDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// The lambda receives the temporary on-disk store factory created in this directory, which
		// is then handed to the upload index modifier.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				storeFactory -> deleteFromExternalUploadAndTestCoverageDelta(storeFactory, commits),
				temporaryStorageDirectory);

		// Runs only after the upload and coverage delta deletion has returned without throwing.
		deleteFromExternalAnalysisStatus(projectStorageSystem, commits);
		externalAnalysisDeletionIndex.removeCommits(commits);
	}

	private static void deleteFromExternalAnalysisStatus(SchemaAwareStorageSystem projectStorageSystem,
			Set<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		for (CommitDescriptor commit : commits) {
			// Each commit is handled separately, with the status and session indexes opened once
			// above and shared by every call.
			ExternalAnalysisStatusIndexUtils.deleteCommitStatusInfo(commit, statusIndex, sessionIndex);
		}
	}

	private void deleteFromExternalUploadAndTestCoverageDelta(StoreFactory storeFactory, Set<CommitDescriptor> commits)
			throws StorageException {
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawProjectStorageSystem(internalProjectId);

		// Built over the raw storage system, using the same cache provider and the temporary store
		// factory, and aimed at the upload data kept under "external-analysis-results" for
		// ExternalAnalysisResultIndex.
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId.toString()), storeFactory,
				"external-analysis-results", ExternalAnalysisResultIndex.class);

		// Coverage delta entries are removed before the modifier deletes the commits from the
		// upload data.
		deleteFromTestCoverageDelta(rawProjectStorageSystem, commits);

		modifier.deleteCommits(commits);

		// Passes the project id and index layer so the modifier can schedule a rollback when its
		// deletion requires one.
		modifier.scheduleRollbackIfNeeded(internalProjectId, indexLayer);
	}

	private void deleteFromTestCoverageDelta(IStorageSystem rawProjectStorageSystem,
			Collection<CommitDescriptor> commits) throws StorageException {
		// Try-with-resources closes this schema-aware wrapper, built over the raw storage with the
		// same cache provider as the modifier, once all entries have been removed.
		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId.toString()))) {
			TestCoverageDeltaIndex index = projectStorageSystem.openProjectIndex(TestCoverageDeltaIndex.class, null);

			for (CommitDescriptor commit : commits) {
				LOGGER.info("Deleting " + commit.toString());
				// Each commit is logged before its entry is removed, so the log shows which commit
				// was being processed if removal fails.
				index.removeEntry(commit);
			}
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
