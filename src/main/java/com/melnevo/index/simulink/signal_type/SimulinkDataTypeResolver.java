/*
 * Resolves output data types for one model and the embedded models it reaches, in a fixed sequence
 * of phases. First come in-place types from block parameters and signal objects. Next, in-port
 * types back-propagated from a parent are seeded, for library models only. Input-driven
 * propagation then runs and returns child resolvers keyed by uniform path. Finally each outport's
 * widest type is recorded and pushed onto its parent block's port. All phases share
 * resolvedDataTypes and the typeLinks extracted from the model, so a write in one phase propagates
 * through the same link graph. addResolvedInPortDataType must be called before
 * resolveOutputDataTypes for seeding to have any effect.
 */
package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class which resolves the output data type of all blocks in a Simulink model.
 */
class SimulinkDataTypeResolver {

    /** {@link Logger} instance. */
    private static final Logger LOGGER = LogManager.getLogger();

    private final SimulinkResolvedDataTypes resolvedDataTypes;

    private final SimulinkLibraryLoader libraryLoader;

    private final DataDictionaryLoader dictionaryLoader;

    private final SimulinkModel model;

    /**
     * Passed in by reference and filled by resolveOutputDataTypes, so resolvers that share this
     * map see each other's child models.
     */
    private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

    /**
     * Back-propagated data types for the in ports of this analyzer. Key: inport index. Value: propagated data type for
     * input at inport of parent model.
     */
    private final Map<String, String> resolvedInPortDataTypes = new HashMap<>();

    /** Uniform path of the top block of the source library. */
    private final String sourceBlock;

    /**
     * Key: outport Port parameter; value: the widest type among that outport's resolved outputs.
     */
    private final Map<String, String> resolvedOutPortDataTypes = new HashMap<>();

    private final SimulinkDataTypeUpdater updater;

    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            DataDictionaryLoader dictionaryLoader) {
        // The constructor chain supplies defaults: an empty type store, an empty child map and a
        // null source block, which makes the whole model count as the referenced block.
        this(model, libraryLoader, dictionaryLoader, new SimulinkResolvedDataTypes());
    }

    public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes) {
        this(model, libraryLoader, dictionaryLoader, resolvedDataTypes, new HashMap<>());
    }

    public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
            Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels) {
        this(model, libraryLoader, dictionaryLoader, resolvedDataTypes, resolvedDataTypesForEmbeddedModels, null);
    }

    public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
            Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels, String sourceBlock) {
        this.model = model;
        this.libraryLoader = libraryLoader;
        this.dictionaryLoader = dictionaryLoader;
        this.resolvedDataTypes = resolvedDataTypes;
        this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
        // Links are extracted once per resolver and shared by the updater and both analysers, so
        // every phase propagates along the same dependencies.
        this.typeLinks = new SimulinkTypeLinkExtractor().extractInheritAutoTypeLinks(model);
        this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
        this.sourceBlock = sourceBlock;
    }

    /**
     * Resolves the data types for all blocks in the Simulink model. Map key is the uniform path of the called model.
     */
    public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes() throws StorageException {
        // Dictionaries are loaded once and reused by both analysis phases.
        List<SimulinkDataDictionary> dictionaries = dictionaryLoader.getReferencedDataDictionaries(model);

        // Runs before input-driven propagation so that phase starts from the types known locally.
        new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes, typeLinks).resolveDataTypes(model, dictionaries);

        SimulinkDataTypeResolverFromInput inputAnalyser = new SimulinkDataTypeResolverFromInput(libraryLoader,
                dictionaryLoader, resolvedDataTypes, typeLinks, resolvedDataTypesForEmbeddedModels, dictionaries);
        // Seeding happens after the in-place pass but before input propagation, so parent-supplied
        // types flow through this library's blocks.
        initializeInPortDataTypes();
        Map<String, SimulinkDataTypeResolver> dataTypes = inputAnalyser.resolveOutputDataTypes(model);
        // Child resolvers are merged into the shared map before fetchResult reads it.
        resolvedDataTypesForEmbeddedModels.putAll(dataTypes);

        // Runs last so that outport types reflect every earlier propagation.
        setResolvedOutPortDataTypes();
        return fetchResult(model.getUniformPath());
    }

    public Map<String, String> getResolvedOutPortDataTypes() {
        // Returns the live internal map, so a caller sees later updates and can change it.
        return resolvedOutPortDataTypes;
    }

    public void addResolvedInPortDataType(String portIndex, String resolvedDataType) {
        // A later call for the same port replaces the earlier type.
        resolvedInPortDataTypes.put(portIndex, resolvedDataType);
    }

    private void initializeInPortDataTypes() {
        // Only library models seed in-ports, and only when a parent has supplied types.
        if (!model.isLibraryModel() || resolvedInPortDataTypes.isEmpty()) {
            return;
        }

        SimulinkBlock referencedBlock = extractReferencedBlock();
        // Only direct children of the referenced block are scanned. An inport whose Port parameter
        // is "2" receives the seed stored under "2".
        for (SimulinkBlock subBlock : referencedBlock.getSubBlocks()) {
            if (!SimulinkUtils.isInport(subBlock)) {
                continue;
            }

            String port = subBlock.getParameter("Port");
            if (resolvedInPortDataTypes.containsKey(port)) {
                updater.updateDataType(subBlock, resolvedInPortDataTypes.get(port));
            }
        }
    }

    private SimulinkBlock extractReferencedBlock() {
        if (sourceBlock == null) {
            return model;
        }

        // The first path segment is skipped and the rest are descended one by one: "lib/A/B"
        // resolves to sub-block A, then B within it.
        String[] sourceBlockParts = sourceBlock.split("/");
        if (sourceBlockParts.length <= 1) {
            LOGGER.error(
                    "Invalid source block detected (should have at least two parts separated by '/'): " + sourceBlock);
            return model;
        }
        SimulinkBlock parentBlock = model;
        for (int i = 1; i < sourceBlockParts.length; i++) {
            parentBlock = parentBlock.getSubBlock(sourceBlockParts[i]);
            // A missing segment logs an error and falls back to the library root rather than
            // failing.
            if (parentBlock == null) {
                LOGGER.error("Block with ID " + sourceBlock + " not found in library " + model.getUniformPath()
                        + ". Assuming library root to be referenced.");
                return model;
            }
        }
        return parentBlock;
    }

    private void setResolvedOutPortDataTypes() {
        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
            // && binds tighter than ||. The check skips non-outports and the top-level outports of
            // a non-library model, while keeping outports nested in subsystems and the top-level
            // outports of libraries.
            if (!SimulinkUtils.isOutport(block) || block.getParent() == model && !model.isLibraryModel()) {
                continue;
            }

            String port = block.getParameter("Port");
            // Entries are keyed only by Port, so outports with the same number in different
            // subsystems overwrite one another in depth-first order.
            resolvedOutPortDataTypes.put(port, SimulinkDataTypeUtils
                    .selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block)));

            String portNumber = block.getParameter("Port");
            String typesOutPort = SimulinkDataTypeUtils
                    .selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block));
            // Copies the outport's widest type onto the matching output port of the enclosing
            // block, which then propagates through that block's type links.
            updater.updateDataType(block.getParent(), portNumber, typesOutPort);
        }
    }

    private Map<String, SimulinkResolvedDataTypes> fetchResult(String uniformPath) {
        Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();

        results.put(uniformPath, resolvedDataTypes);
        // Each child contributes its own resolved types; a child whose path equals this model's
        // path overwrites the entry added above.
        resolvedDataTypesForEmbeddedModels.forEach((uniformPathChildren, analysis) -> {
            results.put(uniformPathChildren, analysis.resolvedDataTypes);
        });

        return results;
    }

}
