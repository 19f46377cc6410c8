// Stand-in for the host engine's org.solmerio.engine.index.resource.BinaryElementIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** The raw content (bytes) of the binary elements of a project (models, documents ...), by uniform path. */
@Index(name = "binary-elements")
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex {

	/** Creates the index on the given store. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(byte[] value) {
		return value;
	}

	@Override
	protected byte[] byteArrayToValue(byte[] bytes) {
		return bytes;
	}
}
