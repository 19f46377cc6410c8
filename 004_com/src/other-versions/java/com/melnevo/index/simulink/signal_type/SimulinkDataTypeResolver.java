package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class to resolve the output data types of a single Simulink {@link SimulinkModel}.
 * Class resolves outDatatypes of blocks that have Inherit as output datatype (all other outporttypes are resolved reliable
 * in {@link SimulinkDataTypeAnalyserInPlace}). The outDataTypes are analysed using following method:
 * <ul>
 *     <li>The inDataTypes of upstream blocks are analysed recursively ({@link SimulinkDataTypeResolverFromInput}</li>
 *     <li>Values are transferred across type-links ({@link SimulinkTypeLinkExtractor}) in axis:</li>
 *     "LEFT,RIGHT,UP,DOWN".
 * </ul>
 */
class SimulinkDataTypeResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SimulinkResolvedDataTypes resolvedDataTypes;
	private final SimulinkLibraryLoader libraryLoader;
	private final DataDictionaryLoader dictionaryLoader;
	private final SimulinkModel model;
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;
	/**
	 * Mapping of the datatypes of inport blocks in root model of the Simulink file. Used for libraries.
	 */
	private final Map<String, String> resolvedInPortDataTypes = new HashMap<>();
	/**
	 * Can be a modelcode or a subsystem in the modelcode, that is referenced through a dependency.
	 */
	private final SimulinkBlock referencedBlock;
	private final Map<String, String> resolvedOutPortDataTypes = new HashMap<>();
	private final SimulinkDataTypeUpdater updater;
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/**
	 * Constructor
	 *
	 * @param model - The Simulink model with unresolved dependencies.
	 */
	public SimulinkDataTypeResolver(SimulinkModel model,
									SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader) {
		this(model, libraryLoader, dictionaryLoader, new SimulinkResolvedDataTypes());
	}

	/**
	 * Constructor
	 *
	 * @param model             - The Simulink model with unresolved dependencies.
	 * @param resolvedDataTypes - The already resolved datatypes of the corresponding model.
	 */
	public SimulinkDataTypeResolver(SimulinkModel model,
									SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader,
									SimulinkResolvedDataTypes resolvedDataTypes) {
		this(model, libraryLoader, dictionaryLoader, resolvedDataTypes, new HashMap<>());
	}

	/**
	 * Constructor
	 *
	 * @param model             - The Simulink model with unresolved dependencies.
	 * @param resolvedDataTypes - The already resolved datatypes of the corresponding model.
	 */
	public SimulinkDataTypeResolver(SimulinkModel model,
									SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader,
									SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels) {
		this(model, libraryLoader, dictionaryLoader, resolvedDataTypes, resolvedDataTypesForEmbeddedModels, null);
	}

	/**
	 * Constructor
	 * @param model             - The Simulink model with unresolved dependencies.
	 * @param resolvedDataTypes - The already resolved datatypes of the corresponding model.
	 * @param sourceBlock       - The sourceBlock that referenced this block.
	 */
	public SimulinkDataTypeResolver(SimulinkModel model,
									SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader,
									SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
									@Nullable String sourceBlock) {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.dictionaryLoader = dictionaryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		// The type links are extracted once per resolver and shared with the updater and the
		// analysers, so all of them see the same link graph.
		typeLinks = new SimulinkTypeLinkExtractor().extractInheritAutoTypeLinks(model);
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
		// This runs last because it needs the model field assigned above; a null or unresolvable
		// source block falls back to the whole model.
		referencedBlock = extractReferencedBlock(sourceBlock);

	}

	/**
	 * @return a map, which contains the resolved data types for all output types of all Blocks that
	 * use "inherit". This is done when then an added model is an embedded model present inside
	 * another model.
	 */
	public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes() throws StorageException {
		List<SimulinkDataDictionary> dictionaries = dictionaryLoader.getReferencedDataDictionaries(model);

		// The in-place analysis must run first so that the types it can settle directly are
		// already present before inherited types are propagated from inputs.
		new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes, typeLinks)
				.resolveDataTypes(model, dictionaries);

		SimulinkDataTypeResolverFromInput inputAnalyser = new SimulinkDataTypeResolverFromInput(libraryLoader,
				dictionaryLoader,
				resolvedDataTypes,
				typeLinks,
				resolvedDataTypesForEmbeddedModels,
				dictionaries);
		// Inport types handed in by the referencing model are seeded before the input analysis, so
		// inherited types inside a library start from the caller's actual signals.
		initializeInPortDataTypes();
		Map<String, SimulinkDataTypeResolver> dataTypes = inputAnalyser.resolveOutputDataTypes(model);
		// Embedded model resolvers found during the input analysis are merged into the shared map,
		// so a parent resolver's result also covers nested models.
		resolvedDataTypesForEmbeddedModels.putAll(dataTypes);
		// Outport types are read only after propagation, because earlier they would still hold the
		// unresolved inherited values.
		setResolvedOutPortDataTypes();
		return fetchResult(model.getUniformPath());
	}

	public Map<String, String> getResolvedOutPortDataTypes() {
		return resolvedOutPortDataTypes;
	}

	/**
	 * Stores the resolved data type for the inport block indexed by <code>portIndex</code>.
	 */
	public void addResolvedInPortDataType(String portIndex, String resolvedDataType) {
		resolvedInPortDataTypes.put(portIndex, resolvedDataType);
	}

	private void initializeInPortDataTypes() {
		// Seeding happens only for library models that were given at least one inport type; other
		// models keep their own inport settings.
		if (!model.isLibraryModel() || resolvedInPortDataTypes.isEmpty()) {
			return;
		}
		// Only inports directly below the referenced block are seeded, matched by their "Port"
		// parameter; ports without a supplied type are left alone.
		for (SimulinkBlock subBlock : referencedBlock.getSubBlocks()) {
			if (SimulinkUtils.isInport(subBlock)) {
				String port = subBlock.getParameter("Port");
				if (!resolvedInPortDataTypes.containsKey(port)) {
					continue;
				}
				updater.updateDataType(subBlock, resolvedInPortDataTypes.get(port));
			}
		}
	}

	private @NonNull SimulinkBlock extractReferencedBlock(@Nullable String sourceBlock) {
		if (sourceBlock == null) {
			return model;
		}
		// The path has the form "model/sub/block"; for example "lib/A/B" descends from the model
		// into A and then into B.
		String[] sourceBlockParts = sourceBlock.split("/");
		// A path with no '/' names no block inside the model, so the model root is used.
		if (sourceBlockParts.length <= 1) {
			LOGGER.error("Invalid source block detected (should have at least two parts separated by '/'): "
					+ sourceBlock);
			return model;
		}

		SimulinkBlock parentBlock = model;
		// Start at index 1 because the first part is from the model
		for (int i = 1; i < sourceBlockParts.length; i++) {
			parentBlock = parentBlock.getSubBlock(sourceBlockParts[i]);
			// One missing segment aborts the walk and the whole library root is used, rather than
			// a partial path.
			if (parentBlock == null) {
				LOGGER.error("Block with ID " + sourceBlock + " not found in library " + model.getUniformPath()
						+ ". Assuming library root to be referenced.");
				return model;
			}
		}

		return parentBlock;
	}

	/**
	 * Stores the resolved datatypes of the outport blocks of the referenced block and
	 * passes them on to the corresponding ports of their parent.
	 */
	private void setResolvedOutPortDataTypes() {
		for (SimulinkBlock block : referencedBlock.getSubBlocks()) {
			if (SimulinkUtils.isOutport(block)) {
				String port = block.getParameter("Port");
				// When an outport has several candidate types, the one with the largest range is
				// kept, so the value stored does not truncate any of the others.
				resolvedOutPortDataTypes.put(port,
						SimulinkDataTypeUtils.selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block)));
				String portNumber = block.getParameter("Port");
				String typesOutPort =
						SimulinkDataTypeUtils.selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block));
				// The same type is also written to the matching output port of the outport's
				// parent, so that surrounding blocks can see the resolved type.
				updater.updateDataType(block.getParent(), portNumber, typesOutPort);
			}
		}
	}

	/**
	 * @return a map from the uniform paths of this model and its embedded models to their
	 * {@link SimulinkResolvedDataTypes}s, which contain the resolved datatypes.
	 */
	private Map<String, SimulinkResolvedDataTypes> fetchResult(String uniformPath) {
		Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();

		// start with this model
		results.put(uniformPath, resolvedDataTypes);

		// add all children
		resolvedDataTypesForEmbeddedModels.forEach((uniformPathChildren, analysis) -> results.put(uniformPathChildren,
				analysis.resolvedDataTypes));
		return results;
	}

}
