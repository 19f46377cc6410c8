/*
 * Reads error-level entries from the global worker log index and wraps them in a contribution that
 * counts errors per trigger name, keeping each entry's timestamp too when the detail flag is set.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contributor for {@link MaintenanceLogErrorsComparisonContribution} instances.
 */
public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	public MaintenanceLogErrorsComparisonContributor(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed);
	}

	/** Creates the maintenance log error comparison input. */
	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// The range starts at 0, so every error logged up to the end timestamp is included rather
		// than a recent window.
		List<ShortWorkerLog> workerLogErrors = getGlobalStorageSystem()
				.<WorkerLogIndex> openGlobalIndex(WorkerLogIndex.class)
				.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);
		return new MaintenanceLogErrorsComparisonContribution("Maintenance Worker Log Errors", workerLogErrors, detailed);
	}
}
