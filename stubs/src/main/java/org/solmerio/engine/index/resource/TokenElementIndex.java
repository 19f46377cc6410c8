// Stand-in for the host engine's org.solmerio.engine.index.resource.TokenElementIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The content (text and tokens) of the text elements of a project, by uniform path. */
@Index(name = "token-elements", options = EStorageOption.BRANCHED)
public class TokenElementIndex extends SerializationBasedValueIndexBase<TokenElementInfo> implements IProjectIndex {

	/** Creates the index on the given store. */
	public TokenElementIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the values stored under the keys ({@code null} where a key has none); the flag tells whether the
	 * values are read in one batch (the stand-in always does).
	 */
	public List<TokenElementInfo> getValues(List<String> keys, boolean batched) throws StorageException {
		return getValues(keys);
	}

	/** Returns the values stored under the keys, by key (keys without a value are left out). */
	public Map<String, TokenElementInfo> getValuesByKeys(List<String> keys) throws StorageException {
		Map<String, TokenElementInfo> values = new HashMap<>();
		List<TokenElementInfo> list = getValues(keys);
		for (int i = 0; i < keys.size(); i++) {
			if (list.get(i) != null) {
				values.put(keys.get(i), list.get(i));
			}
		}
		return values;
	}
}
