package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index to store a list of <code>{@link PolarionWorkItemType}</code> for the <code>{@link PolarionRequirementsManagementToolConnectorDescriptor}</code>
 */
@Index(name = PolarionWorkItemTypeIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class PolarionWorkItemTypeIndex extends SerializationBasedValueIndex<ArrayList<PolarionWorkItemType>>
		implements IGlobalIndex {

	// Global index holding one serialized list of work item types per key.
	public static final String INDEX_NAME = "work-item-types";

	public PolarionWorkItemTypeIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores fetched <code>{@link PolarionWorkItemType}s</code> with a key.
	 *
	 * @param projectId        projectId of the <code>{@link PolarionRequirementsManagementToolConnectorDescriptor}</code>
	 * @param workItemTypes The work item types that should be stored
	 * @throws StorageException if the index cannot be accessed
	 */
	public void storeWorkItemTypes(String projectId, List<PolarionWorkItemType> workItemTypes) throws StorageException {
		// The input is copied into an ArrayList because the index value type is ArrayList, and
		// callers may pass other lists such as immutable ones.
		setValue(projectId, new ArrayList<>(workItemTypes));
	}

	/**
	 * Builds the key for the <code>{@link PolarionWorkItemTypeIndex}</code> with the polarion connector name and the projectId
	 *
	 * @param projectId projectId of the <code>{@link PolarionRequirementsManagementToolConnectorDescriptor}</code>
	 * @return the built key
	 */
	public static String buildPolarionIndexKey(String projectId) {
		// Example: with a readable name of "Polarion" and project ID "ABC", the key is
		// "polarion#ABC". A null projectId yields the suffix "null".
		return ERequirementsManagementTool.POLARION.getReadableName().toLowerCase() + "#" + projectId;
	}
}
