// Stand-in for the host engine's org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.simulink;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Loads Simulink data dictionaries: from the binary element index (the .sldd files) and from the data dictionary
 * index (the dictionaries loaded before). The dictionary reader (SLDD parsing) is the engine's and not part of the
 * stand-in, so no dictionary is read from a file.
 */
public class DataDictionaryLoader {

	/** The index of the loaded dictionaries. */
	private final SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** Creates the loader on the index holding the files and the index of the loaded dictionaries. */
	public DataDictionaryLoader(BinaryElementIndex binaryElementIndex, SimulinkDataDictionaryIndex dataDictionaryIndex) {
		this.dataDictionaryIndex = dataDictionaryIndex;
	}

	/** Reads the dictionaries of the files in advance; the stand-in reads none. */
	public void preloadDictionaries(List<String> uniformPaths) {
		// no dictionary reader: nothing to read
	}

	/** Returns the dictionary read from the file, or empty if it cannot be read. */
	public Optional<SimulinkDataDictionary> getDictionaryByUniformPath(String uniformPath) {
		return Optional.empty();
	}

	/**
	 * Returns the loaded dictionaries the model references (its parameter "DataDictionary" names the file), empty if
	 * it references none.
	 */
	public List<SimulinkDataDictionary> getReferencedDataDictionaries(SimulinkModel model) throws StorageException {
		List<SimulinkDataDictionary> dictionaries = new ArrayList<>();
		String fileName = model.getParameter("DataDictionary");
		if (fileName == null || fileName.isBlank()) {
			return dictionaries;
		}
		for (Pair<String, SimulinkDataDictionary> entry : dataDictionaryIndex.getAllEntries()) {
			if (entry.getFirst().equals(fileName) || entry.getFirst().endsWith("/" + fileName)) {
				dictionaries.add(entry.getSecond());
			}
		}
		return dictionaries;
	}
}
