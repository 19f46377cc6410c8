package com.melnevo.index.simulink.tracing;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The abbreviations of Simulink systems defined in generated code (see {@link SimulinkTraceLinkUtils}), by the uniform
 * path of the defining file.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME)
public class TracelinkAbbreviationIndex extends SerializationBasedValueIndex<HashMap<String, String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-tracelink-abbreviations";

	/** Creates the index on the store (used by the framework). */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the abbreviations that apply to a generated file: those defined by the files in its folder (the code
	 * generated from one model).
	 */
	public Map<String, String> getAbbreviationsForFile(String uniformPath) throws StorageException {
		// A path without '/' gives -1, so the folder is empty and only root-level files apply.
		int folderEnd = uniformPath.lastIndexOf('/');
		String folder = uniformPath.substring(0, folderEnd + 1);
		Map<String, String> abbreviations = new HashMap<>();
		for (Pair<String, HashMap<String, String>> entry : getEntriesStartingWith(folder)) {
			// Only files directly in the folder count; e.g. for "gen/a.c" the entry "gen/b.c"
			// applies, "gen/sub/c.c" does not.
			if (entry.getFirst().indexOf('/', folder.length()) < 0) {
				// If two files define the same abbreviation, the one iterated later wins.
				abbreviations.putAll(entry.getSecond());
			}
		}
		return abbreviations;
	}
}
