package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Analyses signal flow between model blocks in a top-down approach. Initially, the Simulink block of this analysers
 * input model is analysed. If a model (sub)block references a library, then a new instance of this class (e.g.
 * SimulinkSignalLabelResolver) is created. This instance then analyses the model of the referenced block. The type
 * links between the (sub)blocks are extracted during initialization of the object; when the traversing method is
 * called, this instance analyses the signal labels between a) (sub)blocks and b) libraries, blocks of type SubSystem
 * and {@link SimulinkBlock}s which propagate the label of an incoming signal (e.g. goto, from).
 */
public class SimulinkSignalLabelResolver {

    /**
     * Shared with the updater and the input resolver, and with any library resolver reusing it, so
     * all of them write into this one object.
     */
    private final @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels;
    private final SimulinkLibraryLoader libraryLoader;
    private final SimulinkModel model;
    /**
     * Shared map keyed by uniform path; every nested library resolver receives the same instance,
     * so one library model is analysed with a single resolver's labels.
     */
    private final Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels;
    /**
     * maps port numbers to signal labels
     */
    private final Map<String, String> resolvedInportSignalLabels = new HashMap<>();
    /** Block of the analysed model whose sub blocks are resolved */
    private final @NonNull SimulinkBlock referencedBlock;
    /**
     * maps port numbers to signal labels
     */
    private final Map<String, String> resolvedOutPortSignalLabels = new HashMap<>();
    private final SimulinkSignalLabelUpdater updater;
    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    /** Constructor without model block and without initial known signal labels */
    @VisibleForTesting
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
        this(model, libraryLoader, new SimulinkPropagatedSignalLabels(), new HashMap<>());
    }

    /** Constructor with initial known signal labels */
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels) {
        this(model, libraryLoader, propagatedSignalLabels, new HashMap<>());
    }

    /** Constructor with initial known signal labels and all already resolved embedded models */
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
            Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels) {
        this(model, libraryLoader, propagatedSignalLabels, resolvedSignalLabelsForEmbeddedModels, null);
    }

    /**
     * Passing a null source block leaves the choice of root block to extractReferencedBlock;
     * nested library resolvers pass the referencing block's source block.
     */
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
            @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
            Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels,
            @Nullable String sourceBlock) {
        this.model = model;
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.signalLabelsForEmbeddedModels = resolvedSignalLabelsForEmbeddedModels;
        this.referencedBlock = SimulinkPropagationUtils.extractReferencedBlock(model, sourceBlock);
        // Type links are extracted once here, so later changes to the model's blocks are not seen
        // by this resolver.
        this.typeLinks = new SimulinkTypeLinkExtractor(referencedBlock).extractSignalLabelTypeLinks();
        this.updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
    }

    /** Resolves the signal labels between SimulinkBlocks of all models */
    public Map<String, SimulinkPropagatedSignalLabels> resolveSignalLabels() throws StorageException {
        // The input resolver shares this resolver's label store and embedded-model map, so its
        // updates land directly in the result.
        var inputAnalyser = new SimulinkSignalLabelResolverFromInput(libraryLoader, propagatedSignalLabels, typeLinks,
                signalLabelsForEmbeddedModels);
        // Inport labels must be seeded before the fixed-point pass so that they can flow through
        // the library's blocks.
        initializeInPortSignalLabels();

        Map<String, SimulinkSignalLabelResolver> signalLabels = inputAnalyser.resolveSignalLabels(model);
        // Registers the analyses of nested libraries; fetchResult reads this map, so it must
        // happen before the result is built.
        signalLabelsForEmbeddedModels.putAll(signalLabels);
        // Outport labels are read only after propagation has finished; reading them earlier would
        // yield incomplete labels.
        setResolvedOutPortSignalLabels();

        return fetchResult();
    }

    /**
     * Passes the signal labels given for the inports of this resolver to the corresponding inport blocks. Only
     * applies to models that are {@link SimulinkModel#isLibraryModel()}.
     */
    private void initializeInPortSignalLabels() {
        // For a non-library model, or when the caller passed no labels, nothing is seeded even if
        // addResolvedInportSignalLabels was called.
        if (model.isLibraryModel() && !resolvedInportSignalLabels.isEmpty()) {
            for (SimulinkBlock subBlock : referencedBlock.getSubBlocks()) {
                if (SimulinkUtils.isInport(subBlock)) {
                    // Inport blocks are matched to caller ports by their "Port" parameter string,
                    // the same key used by addResolvedInportSignalLabels.
                    String port = subBlock.getParameter("Port");
                    if (resolvedInportSignalLabels.containsKey(port)) {
                        updater.updateInformation(subBlock, resolvedInportSignalLabels.get(port));
                    }
                }
            }
        }
    }

    /**
     * Collects the signal labels of all blocks of type 'outport' and passes them to the ports of their parent
     */
    private void setResolvedOutPortSignalLabels() {
        for (SimulinkBlock block : referencedBlock.getSubBlocks()) {
            if (SimulinkUtils.isOutport(block)) {
                String portNumber = block.getParameter("Port");
                // May return null when nothing reached this outport; the null is still stored, and
                // the updater's updateRequired ignores a null label.
                String signalLabel = propagatedSignalLabels.getPropagatedOutputSignalLabelsForBlock(block, portNumber);
                resolvedOutPortSignalLabels.put(portNumber, signalLabel);
                // Also writes the label onto the parent block's out port with the same number, so
                // the caller sees it on the referencing block.
                updater.updateInformation(block.getParent(), portNumber, signalLabel);
            }
        }
    }

    /**
     * Returns the live map, not a copy; it is filled only after resolveSignalLabels has run.
     */
    public Map<String, String> getResolvedOutPortSignalLabels() {
        return this.resolvedOutPortSignalLabels;
    }

    /**
     * Must be called before resolveSignalLabels to have any effect; a later call for the same port
     * replaces the earlier label.
     */
    public void addResolvedInportSignalLabels(String portIndex, String resolvedSignalLabel) {
        resolvedInportSignalLabels.put(portIndex, resolvedSignalLabel);
    }

    /**
     * Returns a map which maps the uniform paths of each analysed model to its signal labels
     */
    private Map<String, SimulinkPropagatedSignalLabels> fetchResult() {
        Map<String, SimulinkPropagatedSignalLabels> results = new HashMap<>();
        // The own model is put first, so an embedded entry with the same uniform path would
        // overwrite it.
        results.put(model.getUniformPath(), propagatedSignalLabels);
        signalLabelsForEmbeddedModels.forEach(
                (uniformPathChildren, analysis) -> results.put(uniformPathChildren, analysis.propagatedSignalLabels));
        return results;
    }

    public @NonNull SimulinkPropagatedSignalLabels getPropagatedSignalLabels() {
        return propagatedSignalLabels;
    }
}
