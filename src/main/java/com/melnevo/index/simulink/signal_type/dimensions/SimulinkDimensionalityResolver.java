package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This class resolves the unknown matrix dimensions of {@link SimulinkBlock}s
 */
public class SimulinkDimensionalityResolver {

	/** After analyzing the signal types, this object contains all the resolved dimensions */
	private final SimulinkResolvedDimensions resolvedDimensions;
	private final SimulinkModel model;
	private final SimulinkLibraryLoader libraryLoader;
	/**
	 * Shared with nested resolvers, so results for embedded models are collected into one map.
	 */
	private Map<String, SimulinkDimensionalityResolver> dimensionsForEmbeddedModels;
	/**
	 * Contains the resolved dimensionalities of the respective input ports of a
	 * library-{@link SimulinkModel}
	 */
	private final Map<String, SimulinkMatrix> resolvedInPortDimensions = new HashMap<>();

	/**
	 * Contains the resolved dimensionalities of the respective output ports of a {@link SimulinkModel}
	 */
	private final Map<String, SimulinkMatrix> resolvedOutPortDimensions = new HashMap<>();

	/**
	 * Initializes the resolver with a {@link SimulinkModel} in which all the dimensions
	 * shall be resolved
	 */
	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
		// Starts with empty resolved dimensions and no embedded models.
		this(model, libraryLoader, new SimulinkResolvedDimensions());
	}

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions) {
		this(model, libraryLoader, resolvedDimensions, new HashMap<>());
	}

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions,
			Map<String, SimulinkDimensionalityResolver> dimensionsForEmbeddedModels) {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.dimensionsForEmbeddedModels = dimensionsForEmbeddedModels;
	}

	/**
	 * Resolves the dimensionalities of all {@link SimulinkBlock}s of {@code model} and returns them
	 * 
	 */
	public Map<String, SimulinkResolvedDimensions> resolveDimensions() throws StorageException {
		// Links must exist before the updater can push dimensions along them.
		Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = new SimulinkTypeLinkExtractor()
				.extractDimensionLinks(model);

		SimulinkDimensionUpdater updater = new SimulinkDimensionUpdater(resolvedDimensions, typeLinks);

		SimulinkResolveDimensionsOfSourceBlocks resolver = new SimulinkResolveDimensionsOfSourceBlocks(updater);
		// Source block dimensions are fixed first, so input driven resolution can build on them.
		resolver.resolveDimensionality(model);

		// Must follow source resolution and precede input resolution, so library inport dimensions
		// given by the caller are in place before propagation.
		initializeInPortDimensions();

		SimulinkDimensionalityResolverFromInput inputResolver = new SimulinkDimensionalityResolverFromInput(
				libraryLoader, resolvedDimensions, updater, typeLinks, dimensionsForEmbeddedModels);

		// Adds resolvers for embedded models so their results appear in the returned map.
		dimensionsForEmbeddedModels.putAll(inputResolver.resolveDimensions(model));

		// Runs last, because out port dimensions are read only after all propagation.
		setResolvedOutPortDimensions();
		return fetchResult(model.getUniformPath());
	}

	/**
	 * Returns the recorded out port dimensions
	 */
	public Map<String, SimulinkMatrix> getResolvedOutPortDimensions() {
		return resolvedOutPortDimensions;
	}

	/**
	 * Adds the dimensionality of an inport
	 */
	public void addResolvedInPortDimension(String portIndex, SimulinkMatrix resolvedDimension) {
		// Has an effect only if called before resolveDimensions, and only for library models.
		resolvedInPortDimensions.put(portIndex, resolvedDimension);
	}

	/**
	 * Initializes the known dimensionalities of the inports of a library model
	 */
	private void initializeInPortDimensions() {
		for (SimulinkBlock inPortBlock : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			// Non-library models never take caller-supplied inport dimensions.
			if (model.isLibraryModel() && SimulinkUtils.isInport(inPortBlock)) {
				String port = inPortBlock.getParameter("Port");

				// Ports with no supplied dimension keep what earlier steps resolved.
				if (resolvedInPortDimensions.containsKey(port)) {
					SimulinkMatrix matrix = resolvedInPortDimensions.get(port);
					resolvedDimensions.setDimensionality(inPortBlock, matrix);
				}
			}
		}
	}

	/**
	 * Sets the resolved dimensionalities of output ports
	 */
	private void setResolvedOutPortDimensions() {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			// Records outports inside subsystems, and also root outports of library models.
			if (SimulinkUtils.isOutport(block) && (block.getParent() != model || model.isLibraryModel())) {
				String port = block.getParameter("Port");
				resolvedOutPortDimensions.put(port,
						resolvedDimensions.getDimensionalityForAllPorts(block).get(0));

				String portNumber = block.getParameter("Port");
				String dimension = resolvedDimensions.getDimensionalityForAllPorts(block).get(0).toDimensionFormat();

				// Copies the dimension onto the matching out port of the parent block via its
				// dimension string.
				resolvedDimensions.setDimensionality(block.getParent(), portNumber,
						SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
			}
		}
	}

	/**
	 * Fetches the result of this analyses. Contains an entry for the uniformPath of the model itself
	 * and entries for the embedded Simulink models
	 */
	private Map<String, SimulinkResolvedDimensions> fetchResult(String uniformPath) {
		Map<String, SimulinkResolvedDimensions> results = new HashMap<>();
		// The model's own entry can be replaced by an embedded model that has the same uniform
		// path.
		results.put(uniformPath, resolvedDimensions);
		dimensionsForEmbeddedModels.forEach(
				(uniformPathChildren, analysis) -> results.put(uniformPathChildren, analysis.resolvedDimensions));
		return results;
	}
}
