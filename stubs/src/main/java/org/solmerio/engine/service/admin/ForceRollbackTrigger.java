// Stand-in for the host engine's org.solmerio.engine.service.admin.ForceRollbackTrigger (not part of this program): only the members this program calls.
package org.solmerio.engine.service.admin;

import java.util.Map;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;

/**
 * Rolls back all stores of the project to the job's scheduling commit (with its scheduling hints): everything newer
 * on the branches concerned is removed, so it is processed again.
 */
public class ForceRollbackTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws Exception {
		CommitResolvingStorageSystem storageSystem = openProjectStorageSystem();
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(getSchedulingCommit(),
				storageSystem);
		for (String storeName : storageSystem.getSchema().getEntryNames()) {
			StoreRollbackUtils.performRollback(storageSystem, storeName, storageSystem.getSchema(), timestampByBranch);
		}
	}
}
