package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Can load Library models from reference Blocks. */
public class SimulinkLibraryLoader {

	/**
	 * Looked up per call to map a block's SourceBlock path to the uniform paths of the models that
	 * define it.
	 */
	private final SimulinkModelInfoIndex simulinkModelInfoIndex;
	/**
	 * Loads the library models for the uniform paths found in the index.
	 */
	private final LazyModelLoader modelLoader;

	public SimulinkLibraryLoader(LazyModelLoader lazyModelLoader, SimulinkModelInfoIndex index) {
		simulinkModelInfoIndex = index;
		modelLoader = lazyModelLoader;
	}

	/**
	 * Method to load the models from a Simulink Block of type reference. Normally a Reference Block has a link to the
	 * library model. This link is needed to load the correct model from the Library. This method is doing that by using
	 * the simulinkModelInfoIndex and the LazyModelLoader.
	 */
	public List<SimulinkModel> loadLibraryFromBlock(SimulinkBlock block) throws StorageException {
		String blockId = block.getParameter("SourceBlock");
		List<SimulinkModel> models = new ArrayList<>();

		if (blockId == null) {
			return models;
		}

		// Turns the escaped newline sequence from the SourceBlock parameter into a space so it
		// matches the block ids stored in the index.
		blockId = blockId.replace("\\n", " ");
		// Several models may define the same block id, so all matches are loaded.
		List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(blockId);

		for (String uniformPath : uniformPaths) {
			// Paths whose model cannot be loaded are skipped, so the list can be shorter than the
			// paths found or empty.
			modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
		}

		return models;
	}

}
