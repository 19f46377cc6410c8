package com.melnevo.index.simulink.clones;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The number of coverable blocks of each block of the Simulink models (including its sub blocks), by model uniform
 * path and block id; the model as a whole under its root key.
 */
@Index(name = SimulinkCoverableBlockCountIndex.INDEX_NAME)
public class SimulinkCoverableBlockCountIndex extends SerializationBasedValueIndex<Integer> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-coverable-block-counts";

	/** Separates the uniform path of the model and the block id in the keys. */
	private static final String KEY_SEPARATOR = "#";

	/** Creates the index on the store (used by the framework). */
	public SimulinkCoverableBlockCountIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the block of the model. */
	public static String makeRawKey(String uniformPath, String blockId) {
		// A block key joins the model path and block id with "#", e.g. path "m.mdl" and id "7"
		// give "m.mdl#7".
		return uniformPath + KEY_SEPARATOR + blockId;
	}

	/** Returns the key of the model as a whole. */
	public static String makeRootKey(String uniformPath) {
		// The root key is the model path plus "#", which is also the start of every block key of
		// that model.
		return uniformPath + KEY_SEPARATOR;
	}

	/** Removes the values of the models. */
	public void deleteValuesForModels(Collection<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// A single prefix search on the root key finds the model entry and all of its block
			// entries.
			removeValues(getKeysStartingWith(makeRootKey(uniformPath)));
		}
	}

	/** Stores the values. */
	public void updateVaues(PairList<String, Integer> values) throws StorageException {
		// Keys must be built with makeRawKey or makeRootKey, or deleteValuesForModels will not
		// find them.
		setValues(values);
	}
}
