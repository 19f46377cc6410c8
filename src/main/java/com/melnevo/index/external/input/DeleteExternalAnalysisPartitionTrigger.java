/*
 * Deletes every upload of one partition from a project's external analysis results, then clears
 * that partition's stored unintegrated upload commits. Inside a store factory bound to a temporary
 * directory, it loads all commit infos and keeps the commits whose partition matches. It removes
 * their test coverage delta entries and deletes them through the modifier, which then may schedule
 * a rollback. Only after that are the status and session indexes cleaned for the partition. The
 * trigger runs with priority and fully isolated.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Deletes a single partition. */
public class DeleteExternalAnalysisPartitionTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The job parameter is the partition name; it is matched with equals, so the match is
		// exact and case-sensitive.
		String partition = jobDescriptor.getParameter();

		File temporaryStorageDirectory;
		try {
			// Wrapping the IOException keeps execute within its StorageException signature.
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(tempDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// Integrated commits are deleted inside this temporary store factory before the
		// unintegrated cleanup below starts.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			deleteCommitsInPartition(storeFactory, partition);
		}, temporaryStorageDirectory);

		@SuppressWarnings("resource")
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisStatusIndexUtils.deleteStoredUnintegratedUploadCommits(partition, statusIndex, sessionIndex);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Priority and full isolation keep this trigger from running alongside others while
		// commits are removed from the history.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	@SuppressWarnings("resource")
	private void deleteCommitsInPartition(StoreFactory storeFactory, String partition) throws StorageException {
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawProjectStorageSystem(jobDescriptor.getInternalProjectId());
		// The modifier works on the raw storage system and the "external-analysis-results" store,
		// using the given temporary store factory.
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getInternalProjectId().toString()),
				storeFactory, "external-analysis-results", ExternalAnalysisResultIndex.class);
		// Commit infos are read from the modifier's input result store through a commit-layering
		// view, so every stored upload is considered.
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalUploadIndexBase
				.loadCommitInfos(new CommitLayeringBranchingLayer(modifier.getInputResultStore()));

		// The set drops duplicate commits; a partition with no uploads gives an empty set, so the
		// loop and deleteCommits receive nothing.
		Set<CommitDescriptor> commitsToDelete = new HashSet<>(
				CollectionUtils.filterAndMap(commitInfos, commitInfo -> partition.equals(commitInfo.getPartition()),
						CommitAssociatedObjectBase::getCommit));

		// Coverage delta entries are removed inside try-with-resources, so this schema-aware
		// system is closed before the modifier deletes the commits.
		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getInternalProjectId().toString()))) {
			TestCoverageDeltaIndex index = projectStorageSystem
					.openProjectIndex(TestCoverageDeltaIndex.class, null);
			for (CommitDescriptor commit : commitsToDelete) {
				index.removeEntry(commit);
			}
		}
		modifier.deleteCommits(commitsToDelete);
		// This runs after deleteCommits so that it sees the changed history.
		modifier.scheduleRollbackIfNeeded(jobDescriptor.getInternalProjectId(), indexLayer);
	}

}
