/*
 * Each run first drops both output indexes' entries for deleted content, then loads every Simulink
 * model found in the binary content index. It orders the models by their custom library references
 * and resolves, per model, first the output data types and then the dimensions. One model loader
 * and one library loader are built per run and passed to every helper. Each model is resolved
 * against the index entries already stored for all other models. Because results are written back
 * as the loop proceeds, models earlier in the order are available to later ones.
 */
package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Infers the data types of all Simulink files. */
public class SimulinkOutputDataTypeExtractionStep extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "binary-content")
	private BinaryElementIndex binaryContentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-model-info")
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Only the deleted keys of this delta are used; added or changed content is picked up by
	 * reprocessing every model from the full key set.
	 */
	@DeltaSource(value = BinaryElementIndex.class, indexName = "binary-content")
	private KeyDelta binaryContentDelta;

	/**
	 * Written once per resolved model and read back in full for every later model, so it acts as
	 * both output and shared input within one run.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "simulink-output-data-type")
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	/**
	 * Same pattern as the data type index, but filled by the dimension resolver.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "simulink-dimensionality")
	private SimulinkDimensionalityIndex dimensionsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-data-dict")
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	@Override
	public void execute() throws Exception {
		List<String> deletedKeys = binaryContentDelta.getDeletedKeysAsStrings();
		// Removing deleted paths up front keeps entries for removed files out of both indexes
		// before other models read them as already resolved.
		if (!deletedKeys.isEmpty()) {
			outputDataTypeIndex.removeValues(deletedKeys);
			dimensionsIndex.removeValues(deletedKeys);
		}

		// Load all the Models from the binaryContentIndex
		List<String> uniformPaths = SimulinkFileSynchronizer.filterSimulinkModels(binaryContentIndex.getAllKeys());
		// This single loader instance is handed to the library loader and to every resolve call
		// below, so all of them fetch models through the same object.
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		SimulinkLibraryLoader libraryLoader = new SimulinkLibraryLoader(modelLoader, simulinkModelInfoIndex);

		modelLoader.preloadModels(uniformPaths);

		DataDictionaryLoader dataDictionaryLoader = new DataDictionaryLoader(binaryContentIndex, dataDictionaryIndex);

		// First we resolve models with no external dependencies and then all the others using topological sort
		Pair<List<SimulinkModel>, List<SimulinkModel>> sortedModels =
				getTopSortedModels(uniformPaths, modelLoader, libraryLoader);
		// The first list is processed before the second; for each model data types are resolved
		// before dimensions, and a failure in either is logged inside the callee so the loop
		// continues with the next model.
		for (SimulinkModel model : CollectionUtils.unionList(sortedModels.getFirst(), sortedModels.getSecond())) {
			resolveDataTypes(model, modelLoader, libraryLoader, dataDictionaryLoader);
			resolveDimensions(model, modelLoader, libraryLoader);
		}

	}

	/**
	 * Performs a top sort on the Models. Returns two Data structures. The first one contains all the models which have
	 * no external dependencies (library models).
	 */
	private static Pair<List<SimulinkModel>, List<SimulinkModel>> getTopSortedModels(
			List<String> uniformPaths, LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader)
			throws StorageException {
		Map<SimulinkModel, List<SimulinkModel>> models = new HashMap<>();

		// Paths are those accepted by the Simulink model filter; a path whose model cannot be
		// loaded gets no map entry and takes no part in the ordering.
		for (String uniformPath : uniformPaths) {
			// Load Model
			SimulinkModel model = modelLoader.getModelByUniformPath(uniformPath).orElse(null);

			// Ignore models that could not be loaded
			if (model == null) {
				continue;
			}

			List<SimulinkModel> referencedModels = getReferencedModels(model, libraryLoader);

			// Build a dependency structure for topsort which only considers library references
			models.put(model, referencedModels);

		}

		// The dependency function returns, for a model, the library models it references, which is
		// what the sort orders against.
		return CollectionUtils.topSort(models.keySet(), models::get);
	}


	private static List<SimulinkModel> getReferencedModels(SimulinkModel model, SimulinkLibraryLoader libraryLoader)
			throws StorageException {
		List<SimulinkModel> referencedModels = new ArrayList<>();

		for (SimulinkBlock reference : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("Reference"), true, true)) {
			// Only references to custom libraries add dependencies; a reference whose source block
			// maps to several library paths adds every loaded model, and repeated references add
			// duplicates.
			if (SimulinkUtils.referencesCustomLibrary(reference)) {
				referencedModels.addAll(libraryLoader.loadLibraryFromBlock(reference));
			}
		}

		return referencedModels;
	}

	private void resolveDataTypes(SimulinkModel model, LazyModelLoader modelLoader,
								  SimulinkLibraryLoader libraryLoader, DataDictionaryLoader dictionaryLoader) {
		try {
			// The value already stored for this model is the starting point; when none exists, for
			// example on the first run, an empty result is used instead.
			SimulinkResolvedDataTypes resolved = Optional.ofNullable(outputDataTypeIndex.getValue(model.getUniformPath()))
					.orElse(new SimulinkResolvedDataTypes());

			// This map is rebuilt for every model, so it includes results written by models
			// resolved earlier in this run.
			Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels =
					getAlreadyResolvedDataTypes(model, libraryLoader, modelLoader, dictionaryLoader);

			SimulinkDataTypeResolver dataTypeResolver = new SimulinkDataTypeResolver(model, libraryLoader,
					dictionaryLoader, resolved, resolvedDataTypesForEmbeddedModels);
			Map<String, SimulinkResolvedDataTypes> result = dataTypeResolver.resolveOutputDataTypes();

			// The resolver may return entries for several keys; each is stored under its own key,
			// overwriting any earlier value.
			for (String key : result.keySet()) {
				outputDataTypeIndex.setValue(key, result.get(key));
			}

		} catch (Exception e) {
			// Any exception skips this model; index values written before the failure stay in
			// place.
			LOGGER.error("Failed to resolve data types for Simulink model " + model.getUniformPath() + ": "
					+ e.getMessage(), e);
		}

	}

	private Map<String, SimulinkDataTypeResolver> getAlreadyResolvedDataTypes(SimulinkModel exclude,
																			  SimulinkLibraryLoader libraryLoader,
																			  LazyModelLoader modelLoader,
																			  DataDictionaryLoader dictionaryLoader)
			throws StorageException {
		Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels = new HashMap<>();

		for (Pair<String, SimulinkResolvedDataTypes> entry : outputDataTypeIndex.getAllEntries()) {
			// The model's own stored entry is left out, so it is not offered to itself as an
			// embedded model.
			if (!entry.getFirst().equals(exclude.getUniformPath())) {
				// Entries whose path no longer yields a model are skipped without notice.
				modelLoader.getModelByUniformPath(entry.getFirst()).ifPresent(m -> resolvedDataTypesForEmbeddedModels.put(entry.getFirst(),
						new SimulinkDataTypeResolver(m, libraryLoader, dictionaryLoader, entry.getSecond())));
			}
		}
		return resolvedDataTypesForEmbeddedModels;
	}

	/** Resolves the Dimensions of the Blocks in a SimulinkModel. */
	private void resolveDimensions(SimulinkModel model,
								   LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) {
		try {
			// An absent stored value is replaced by an empty one, as for data types.
			SimulinkResolvedDimensions resolved = Optional.ofNullable(dimensionsIndex.getValue(model.getUniformPath()))
					.orElse(new SimulinkResolvedDimensions());

			// Embedded-model resolvers come from the current dimension index, including values
			// written earlier in this run.
			SimulinkDimensionalityResolver dimensionalityResolver = new SimulinkDimensionalityResolver(model, libraryLoader,
					resolved, getAlreadyResolvedDimensions(model, modelLoader, libraryLoader));

			Map<String, SimulinkResolvedDimensions> resolveDimensions = dimensionalityResolver.resolveDimensions();

			for (String key : resolveDimensions.keySet()) {
				dimensionsIndex.setValue(key, resolveDimensions.get(key));
			}
		} catch (Exception e) {
			LOGGER.error("Failed to resolve dimensions for Simulink model " + model.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Mirrors the data type lookup but builds dimension resolvers, which take no data dictionary
	 * loader.
	 */
	private Map<String, SimulinkDimensionalityResolver> getAlreadyResolvedDimensions(SimulinkModel exclude,
																					 LazyModelLoader modelLoader,
																					 SimulinkLibraryLoader libraryLoader)
			throws StorageException {
		Map<String, SimulinkDimensionalityResolver> resolvedDataTypesForEmbeddedModels = new HashMap<>();

		for (Pair<String, SimulinkResolvedDimensions> entry : dimensionsIndex.getAllEntries()) {
			if (!entry.getFirst().equals(exclude.getUniformPath())) {
				modelLoader.getModelByUniformPath(entry.getFirst()).ifPresent(m -> resolvedDataTypesForEmbeddedModels.put(entry.getFirst(),
						new SimulinkDimensionalityResolver(m, libraryLoader, entry.getSecond())));
			}
		}
		return resolvedDataTypesForEmbeddedModels;
	}
}
