// Stand-in for the host engine's org.solmerio.engine.index.resource.SimulinkModelInfoIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** The qualified names (block ids) of the blocks of each Simulink model, by the model's uniform path. */
@Index(name = "simulink-model-info")
public class SimulinkModelInfoIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** Creates the index on the store. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the block ids of the model (no block for a model that could not be loaded, i.e. {@code null}). */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		ArrayList<String> blockIds = new ArrayList<>();
		if (model != null) {
			for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, true)) {
				blockIds.add(block.buildQualifiedName());
			}
		}
		setValue(uniformPath, blockIds);
	}

	/** Removes the models. */
	public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the uniform paths of the models that contain a block with the id. */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		List<String> uniformPaths = new ArrayList<>();
		getAllEntries().forEach((uniformPath, blockIds) -> {
			if (blockIds.contains(blockId)) {
				uniformPaths.add(uniformPath);
			}
		});
		return uniformPaths;
	}
}
