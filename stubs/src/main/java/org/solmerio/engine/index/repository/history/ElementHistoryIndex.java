// Stand-in for the host engine's org.solmerio.engine.index.repository.history.ElementHistoryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.history;

import java.util.List;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The history entry of each element (file), keyed by its uniform path; read at the commit of the store's view. */
@Index(name = "element-history")
public class ElementHistoryIndex extends SerializationBasedValueIndex<ElementHistoryEntry> implements IProjectIndex {

	/** Creates the index on the given store. */
	public ElementHistoryIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the entries of the paths, in the order of the paths ({@code null} where a path has none); the flag tells
	 * whether the values are read in one batch (the stand-in always does). The callers rely on the positions.
	 */
	public List<ElementHistoryEntry> getValues(List<String> uniformPaths, boolean batched) throws StorageException {
		return getValues(uniformPaths);
	}
}
