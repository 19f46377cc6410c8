// Stand-in for the host engine's org.solmerio.engine.index.resource.ExtendedResourceTypeIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The extended resource types (e.g. test code, Simulink model) of the files of a project, by uniform path. */
@Index(name = "extended-resource-types", options = EStorageOption.BRANCHED)
public class ExtendedResourceTypeIndex extends SerializationBasedValueIndex<HashSet<EExtendedResourceType>>
		implements IProjectIndex {

	/** Creates the index on the store. */
	public ExtendedResourceTypeIndex(IStore store) {
		super(store);
	}

	/** Adds the type to the files. */
	public void addResourceType(List<String> uniformPaths, EExtendedResourceType type) throws StorageException {
		List<HashSet<EExtendedResourceType>> types = getValues(uniformPaths);
		PairList<String, HashSet<EExtendedResourceType>> values = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			HashSet<EExtendedResourceType> fileTypes = types.get(i) == null ? new HashSet<>() : types.get(i);
			fileTypes.add(type);
			values.add(uniformPaths.get(i), fileTypes);
		}
		setValues(values);
	}

	/** Removes the entries of the files. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns whether the file is test code. */
	public boolean isTestCode(String uniformPath) throws StorageException {
		HashSet<EExtendedResourceType> types = getValue(uniformPath);
		return types != null && types.contains(EExtendedResourceType.TEST_CODE);
	}

	/** Returns for each of the files whether it is test code. */
	public List<Boolean> isTestCode(List<String> uniformPaths) throws StorageException {
		List<Boolean> result = new ArrayList<>();
		for (HashSet<EExtendedResourceType> types : getValues(uniformPaths)) {
			result.add(types != null && types.contains(EExtendedResourceType.TEST_CODE));
		}
		return result;
	}
}
