/*
 * For the job's project, deletes all stored data from the spec item index and the spec item
 * history index. It also clears the latest-revision cache, but only when the project schema has an
 * entry for it. The store names returned from getWriteStores cover all three indexes.
 */
package com.melnevo.index.requirements_tracing.index;

import java.util.Set;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

public class SpecItemIndexCleanupTrigger extends PrivilegedTriggerBase {

	public void execute() throws StorageException {
		// The project id comes from the job descriptor set on the privileged trigger base; each
		// index is opened without access options before being cleared.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
		specItemIndex.clear();

		SpecItemHistoryIndex specItemHistoryIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
		specItemHistoryIndex.clear();

		// The revision cache index is optional and may be missing from the schema.
		if (projectStorageSystem.getSchema().getEntry(SpecItemLatestRevisionCacheIndex.INDEX_NAME) != null) {
			SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex = projectStorageSystem.openProjectIndex(SpecItemLatestRevisionCacheIndex.class, null);
			specItemLatestRevisionCacheIndex.clear();
		}
	}

	@Override
	public Set<String> getWriteStores() {
		// The history index is named here by a literal string, while the other two use their
		// INDEX_NAME constants.
		return Set.of(SpecItemIndex.INDEX_NAME, "spec-item-history", SpecItemLatestRevisionCacheIndex.INDEX_NAME);
	}
}
