/*
 * Stores serialized lists of Polarion work item link roles in a global index, outside any project,
 * with rollback disabled. Unlike the work item type and custom field indexes, it has no store
 * helper of its own.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index to store a list of <code>{@link PolarionWorkItemLinkRole}</code> for the <code>{@link PolarionRequirementsManagementToolConnectorDescriptor}</code>
 */
@Index(name = PolarionWorkItemLinkRoleIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class PolarionWorkItemLinkRoleIndex extends SerializationBasedValueIndex<ArrayList<PolarionWorkItemLinkRole>>
		implements IGlobalIndex {

	// The registered name must stay stable, because stored data is located under it.
	public static final String INDEX_NAME = "polarion-work-item-link-role";

	// All storage behaviour comes from SerializationBasedValueIndex.
	public PolarionWorkItemLinkRoleIndex(IStore store) {
		super(store);
	}
}
