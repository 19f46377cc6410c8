/*
 * Declares the index that persists SimulinkResolvedDimensions values: the @Index annotation
 * registers it under INDEX_NAME with compressed and branched storage, and all value handling is
 * inherited from SerializationBasedValueIndex.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Index which stores the resolved dimensions of Simulink models */
@Index(name = SimulinkDimensionalityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkDimensionalityIndex extends SerializationBasedValueIndex<SimulinkResolvedDimensions>
		implements IUniformPathKeyIndex<SimulinkResolvedDimensions>, IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "simulink-dimensionality";

	/** Constructor. */
	public SimulinkDimensionalityIndex(IStore store) {
		// The store is handed straight to the base class, since this index keeps no instance state
		// of its own.
		super(store);
	}
}
