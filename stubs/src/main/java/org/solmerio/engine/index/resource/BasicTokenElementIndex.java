// Stand-in for the host engine's org.solmerio.engine.index.resource.BasicTokenElementIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The content (text, without tokens) of the elements of a project, by uniform path. */
@Index(name = "basic-token-elements", options = EStorageOption.BRANCHED)
public class BasicTokenElementIndex extends SerializationBasedValueIndexBase<BasicTokenElementInfo>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns the values stored under the uniform paths ({@code null} where a path has none). */
	public List<BasicTokenElementInfo> getValuesForUniformPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return getValues(keys);
	}
}
