package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The clone fragments of the Simulink models, by model uniform path. */
@Index(name = SimulinkCloneFragmentIndex.INDEX_NAME)
public class SimulinkCloneFragmentIndex extends SerializationBasedValueIndex<ArrayList<SimulinkCloneFragment>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Creates the index on the store (used by the framework). */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Removes the fragments of the models. */
	public void deleteFragmentsForModels(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Adds the fragments to those of their models. */
	public void insertFragments(List<SimulinkCloneFragment> fragments) throws StorageException {
		PairList<String, ArrayList<SimulinkCloneFragment>> byModel = new PairList<>();
		for (SimulinkCloneFragment fragment : fragments) {
			// The lookup scans the models collected so far, so the cost grows with the number of
			// distinct models in one call.
			int index = byModel.getFirstList().indexOf(fragment.getUniformPath());
			if (index < 0) {
				// The stored fragments of a model are read once and appended to. Inserting the
				// same fragments twice stores them twice, so replacing requires
				// deleteFragmentsForModels first.
				ArrayList<SimulinkCloneFragment> existing = getValue(fragment.getUniformPath());
				byModel.add(fragment.getUniformPath(), existing == null ? new ArrayList<>() : existing);
				index = byModel.size() - 1;
			}
			byModel.getSecond(index).add(fragment);
		}
		// Each model is written once with its old and new fragments together.
		setValues(byModel);
	}
}
