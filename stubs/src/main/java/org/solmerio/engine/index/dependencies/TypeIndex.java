// Stand-in for the host engine's org.solmerio.engine.index.dependencies.TypeIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** The (fully qualified) names of the types declared in each file of a project, by uniform path. */
@Index(name = "types")
public class TypeIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** Creates the index on the store. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/** Returns the names of the types declared in each of the files (empty for files the index does not know). */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (ArrayList<String> types : getValues(uniformPaths)) {
			result.add(types == null ? Collections.emptyList() : types);
		}
		return result;
	}

	/** Returns the files declaring each of the types, in the iteration order of the types. */
	public List<List<String>> getFilesForTypes(Collection<String> types) throws StorageException {
		ListMap<String, String> lookup = getTypeFileLookupMap();
		List<List<String>> result = new ArrayList<>();
		for (String type : types) {
			List<String> files = lookup.getCollection(type);
			result.add(files == null ? new ArrayList<>() : files);
		}
		return result;
	}

	/** Returns the files declaring each type, by type name. */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> lookup = new ListMap<>();
		PairList<String, ArrayList<String>> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			for (String type : entries.getSecond(i)) {
				lookup.add(type, entries.getFirst(i));
			}
		}
		return lookup;
	}
}
