// Stand-in for the host engine's org.solmerio.engine.index.dependencies.simulink.LazyModelLoader (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.simulink;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Loads Simulink models from the binary element index. The model builder (MDL/SLX parsing) is the engine's and not
 * part of the stand-in, so no model is ever built: every lookup is empty.
 */
public class LazyModelLoader {

	/** Creates the loader on the index holding the model files. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		// the stand-in builds no models, so it keeps no index
	}

	/** Returns the model stored under the uniform path, or empty if it cannot be built. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		return Optional.empty();
	}

	/** Builds the models stored under the uniform paths in advance; the stand-in builds none. */
	public void preloadModels(List<String> uniformPaths) {
		// no model builder: nothing to build
	}
}
