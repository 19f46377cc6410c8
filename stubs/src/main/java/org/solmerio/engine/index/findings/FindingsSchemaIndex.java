// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsSchemaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The finding type descriptions of a project (its findings schema), by type id. */
@Index(name = "findings-schema")
public class FindingsSchemaIndex extends SerializationBasedValueIndexBase<FindingTypeDescription>
		implements IProjectIndex {

	/** Creates the index on the store. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the descriptions by type id. */
	public Map<String, FindingTypeDescription> getFindingTypeDescriptions() throws StorageException {
		Map<String, FindingTypeDescription> descriptions = new HashMap<>();
		PairList<String, FindingTypeDescription> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			descriptions.put(entries.getFirst(i), entries.getSecond(i));
		}
		return descriptions;
	}

	/** Returns the findings schema, or {@code null} if no finding type is known. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		Map<String, FindingTypeDescription> descriptions = getFindingTypeDescriptions();
		if (descriptions.isEmpty()) {
			return null;
		}
		return new FindingsSchema(descriptions);
	}
}
