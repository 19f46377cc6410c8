/*
 * Declares an index of SimulinkResolvedDataTypes values, registered under INDEX_NAME with
 * compressed and branched storage and marked as a project index with uniform path keys; its
 * reading and writing are inherited from the serialization-based value index.
 */
package com.melnevo.index.simulink.signal_type;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/** Index storing {@link SimulinkResolvedDataTypes}s for Simulink models */
@Index(name = SimulinkOutputDataTypeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SimulinkOutputDataTypeIndex extends SerializationBasedValueIndex<SimulinkResolvedDataTypes>
		implements IUniformPathKeyIndex<SimulinkResolvedDataTypes>, IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "simulink-output-data-type";

	/** constructor */
	public SimulinkOutputDataTypeIndex(IStore store) {
		// Storage goes to the superclass over the given store, since this class holds no state of
		// its own.
		super(store);
	}
}
