package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store the list of <code>{@link ExternalToolIssueCustomField}</code> for the <code>{@link PolarionRequirementsManagementToolConnectorDescriptor}</code>
 */
@Index(name = PolarionCustomFieldIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class PolarionCustomFieldIndex extends SerializationBasedValueIndex<ArrayList<ExternalToolIssueCustomField>>
		implements IGlobalIndex {

	// Global index, so entries are not scoped to a project. The key passed in must itself tell
	// projects apart.
	public static final String INDEX_NAME = "connector-custom-field";

	public PolarionCustomFieldIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores fetched <code>{@link ExternalToolIssueCustomField}</code> with key.
	 *
	 * @param key        the key to set the value for
	 * @param customFields The custom fields that should be stored
	 * @throws StorageException if the index cannot be accessed
	 */
	public void storeCustomFieldsWithKey(String key, ArrayList<ExternalToolIssueCustomField> customFields) throws StorageException {
		PairList<String, ArrayList<ExternalToolIssueCustomField>> values = new PairList<>();
		values.add(key, customFields);
		// The whole list is stored as a single serialized value under key.
		setValue(key, customFields);
	}
}
