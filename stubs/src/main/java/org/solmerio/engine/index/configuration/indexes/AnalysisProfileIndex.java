// Stand-in for the host engine's org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the analysis profiles by name. */
@Index(name = "analysis-profiles", options = EStorageOption.BACKUP)
public class AnalysisProfileIndex extends SerializationBasedValueIndex<AnalysisProfile> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public AnalysisProfileIndex(IStore store) {
		super(store);
	}
}
