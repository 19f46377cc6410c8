// Stand-in for the host engine's org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/** The Simulink data dictionaries of the project, by the uniform paths of their files. */
@Index(name = "simulink-data-dictionaries")
public class SimulinkDataDictionaryIndex extends SerializationBasedValueIndexBase<SimulinkDataDictionary>
		implements IProjectIndex {

	/** Creates the index on the store. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/** Stores the dictionary of the file; a dictionary that could not be loaded ({@code null}) is removed. */
	public void addOrUpdateDataDictionaryFile(String uniformPath, SimulinkDataDictionary dictionary)
			throws StorageException {
		if (dictionary == null) {
			removeValue(uniformPath);
		} else {
			setValue(uniformPath, dictionary);
		}
	}

	/** Removes the dictionaries of the files. */
	public void deleteDataDictionaryFiles(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
