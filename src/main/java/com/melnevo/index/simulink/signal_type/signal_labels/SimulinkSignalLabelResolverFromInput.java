package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Performs one fixed-point pass over all blocks of a model, descending into libraries, subsystems
 * and label-propagating blocks.
 */
class SimulinkSignalLabelResolverFromInput {

    private static final Logger LOGGER = LogManager.getLogger();
    private final SimulinkPropagatedSignalLabels propagatedSignalLabels;
    private final SimulinkLibraryLoader libraryLoader;
    private final SimulinkSignalLabelUpdater updater;
    private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();
    private final Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels;

    public SimulinkSignalLabelResolverFromInput(SimulinkLibraryLoader libraryLoader,
                                                SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                                Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
                                                Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels) {
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.resolvedSignalLabelsForEmbeddedModels = resolvedSignalLabelsForEmbeddedModels;
        updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
    }

    /**
     * Resolves signal labels between SimulinkBlocks of the given model and of the libraries it references
     */
    public Map<String, SimulinkSignalLabelResolver> resolveSignalLabels(SimulinkModel model) throws StorageException {
        List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
        // mark target model as visited, because this analyser is only responsible for the model itself
        visitedBlocks.add(model);
        resolveSignalLabels(blocks);
        return resolvedSignalLabelsForEmbeddedModels;
    }

    private void resolveSignalLabels(List<SimulinkBlock> blocks) throws StorageException {
        do {
            // The updated flag is reset per pass, so the loop ends after the first pass in which
            // no update added a new label.
            updater.setBlocksUpdated(false);
            resolveSignalLabelsFromInput(blocks);
            // Clearing lets blocks be revisited on the next pass; within a single pass each block
            // is handled at most once.
            visitedBlocks.clear();
            // do until no block was updated
        } while (updater.hasBeenUpdated());
    }

    private void resolveSignalLabelsFromInput(List<SimulinkBlock> blocks) throws StorageException {
        for (SimulinkBlock block : blocks) {
            resolveSignalLabelsFromInput(block);
        }
    }

    /**
     * Resolves the signal labels of the current Simulink block.<br>
     * A Simulink block causes a new analysis if<br>
     * - it propagates signal labels<br>
     * - it refers to a custom library, or<br>
     * - it is a subsystem<br>
     */
    private void resolveSignalLabelsFromInput(SimulinkBlock block) throws StorageException {
        if (!needsUpdate(block)) {
            return;
        }
        visitedBlocks.add(block);

        if (SimulinkUtils.referencesCustomLibrary(block)) {
            resolveSignalLabelsForLibrary(block);
        } else if (block.isOfType("SubSystem")) {
            setInportSignalLabelsForSubsystem(block);
        } else if (SimulinkTypeLinkExtractor.BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL.contains(block.getType())) {
            propagateEnteredSignalLabelToBlock(block);
        }
    }

    /**
     * A block is skipped once every out port, or the block itself if it has no out ports, already
     * holds a label.
     */
    private boolean needsUpdate(SimulinkBlock block) {
        if (visitedBlocks.contains(block)) {
            return false;
        }
        if (block.getOutPorts().isEmpty()) {
            return !propagatedSignalLabels.contains(block);
        }
        return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
                .allMatch(index -> propagatedSignalLabels.contains(block, index));
    }

    /**
     * Initializes a new analysis of the library that is referenced by the given Simulink {@link SimulinkBlock}
     */
    private void resolveSignalLabelsForLibrary(SimulinkBlock block) throws StorageException {
        // A library that cannot be loaded gets a null label; updateRequired rejects null, so this
        // does not count as an update.
        List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromBlock(block);
        if (libraryModels.isEmpty()) {
            updater.updateInformation(block, null);
            return;
        }
        for (SimulinkModel libraryModel : libraryModels) {
            SimulinkPropagatedSignalLabels alreadyResolvedSignals = getAlreadyResolvedSignalsForLibrary(libraryModel);
            // Each library model gets a fresh resolver on every pass, but it reuses the labels
            // stored for that uniform path, so results build up across passes.
            SimulinkSignalLabelResolver librarySignalLabelAnalyser = new SimulinkSignalLabelResolver(libraryModel,
                    libraryLoader, alreadyResolvedSignals, resolvedSignalLabelsForEmbeddedModels,
                    block.getSourceBlock());

            // Inport labels must be handed over before the nested resolve, because it seeds them
            // at its start.
            passInformationToInPortsOfLibrary(block, librarySignalLabelAnalyser);
            librarySignalLabelAnalyser.resolveSignalLabels();
            // Gather signal labels from outports and update the information of the caller model
            fetchInformationFromOutPortsOfLibrary(block, librarySignalLabelAnalyser);

            // store extra information for every analyzed library because this data will be needed afterwards
            resolvedSignalLabelsForEmbeddedModels.put(libraryModel.getUniformPath(), librarySignalLabelAnalyser);
        }
    }

    /** Passes the signal labels of the incoming signals of the subsystem to its inport blocks */
    private void setInportSignalLabelsForSubsystem(SimulinkBlock block) {
        for (SimulinkInPort inPort : block.getInPorts()) {
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(block, inPort.getIndex());
            // Ports without a known input label are skipped; they may gain one in a later pass.
            if (resolvedSignalLabel == null) {
                continue;
            }
            // set the information for all inport blocks which have the index of this port
            for (SimulinkBlock inport : SimulinkUtils.findInPortBlocks(block, inPort.getIndex())) {
                updater.updateInformation(inport, resolvedSignalLabel);
            }
        }
    }

    /**
     * Add information for source which propagates labels to signal for blocks which propagate labels from input to
     * output. These blocks have the types enlisted in the variable {@code SimulinkTypeLinkExtractor:
     * BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL}.
     */
    private void propagateEnteredSignalLabelToBlock(SimulinkBlock block) {
		/*
		 * warning to identify blocks that violate the assumption that the block has at most one incoming line. Other
		 * assumptions build on this one, so it is best to get notified if it does not hold.
		 */
        if (block.getInPorts().size() > 1) {
            // Only a warning is logged; all in ports are still processed, so each named incoming
            // line adds its label.
            LOGGER.warn(
                    "Blocks which support signal label propagation are expected to only have one incoming signal. The following block has multiple incoming signals: "
                            + block.getNamePretty());
        }

        for (SimulinkInPort inport : block.getInPorts()) {
            SimulinkLine inline = inport.getLine();
            if (inline == null) {
                continue;
            }
            Optional<String> enteredSignalLabel = inline.getName();
            // Only named lines give a label; a line without a name contributes nothing.
            if (enteredSignalLabel.isEmpty()) {
                continue;
            }
            updater.updateInformation(block, enteredSignalLabel.get());
        }
    }

    /**
     * Returns already resolved signals from another analyser. If there was already an analysis for the given model of
     * the library the signal labels from this analyser, otherwise a new object is returned.
     */
    private SimulinkPropagatedSignalLabels getAlreadyResolvedSignalsForLibrary(SimulinkModel libraryModel) {
        SimulinkSignalLabelResolver simulinkSignalLabelResolver = resolvedSignalLabelsForEmbeddedModels
                .get(libraryModel.getUniformPath());
        if (simulinkSignalLabelResolver == null) {
            return new SimulinkPropagatedSignalLabels();
        }
        return simulinkSignalLabelResolver.getPropagatedSignalLabels();
    }

    /**
     * Passes the available signal labels of the inports of the caller to the corresponding inports of the library.
     */
    private void passInformationToInPortsOfLibrary(SimulinkBlock libraryBlock,
                                                   SimulinkSignalLabelResolver librarySignalLabelAnalyser) {
        for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
            // The label can be null; it is still stored and then seeded, where updateRequired
            // discards it.
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(libraryBlock, inPort.getIndex());
            librarySignalLabelAnalyser.addResolvedInportSignalLabels(inPort.getIndex(), resolvedSignalLabel);
        }
    }

    /**
     * Gathers signal labels of the outports of the library and updates the information of the caller
     */
    private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
                                                       SimulinkSignalLabelResolver libraryDataTypeAnalyser) {
        Map<String, String> outputDataTypesOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortSignalLabels();

        for (Map.Entry<String, String> entry : outputDataTypesOfLibrary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The key is the outport's "Port" value, used directly as the out port index of the
            // library block.
            updater.updateInformation(libraryBlock, key, value);
        }

    }
}
