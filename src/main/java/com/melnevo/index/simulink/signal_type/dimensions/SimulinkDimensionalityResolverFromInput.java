package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkNavigationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.ArrayList;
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
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class for resolving dimensions of Simulink blocks of one model. The signal
 * dimensions of blocks are deduced from the blocks from which the signal was
 * fetched (encoded in the direction of edges).
 */
public class SimulinkDimensionalityResolverFromInput {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Resolved dimensions for this model.
	 */
	private final SimulinkResolvedDimensions resolvedDimensions;

	/**
	 * For extracting signal dimensions from a referenced block of a library.
	 */
	private final SimulinkLibraryLoader libraryLoader;
	private final SimulinkDimensionUpdater updater;
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/**
	 * Dimension is empty by default.
	 */
	private static final String DEFAULT_DIMENSION = "";

	/**
	 * For caching dimension information of previously resolved Simulink Library
	 * models.
	 */
	private final Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels;

	/**
	 * To mark which blocks have already been visited.
	 */
	private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();

	public SimulinkDimensionalityResolverFromInput(SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions, SimulinkDimensionUpdater updater,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
			Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels) {
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.updater = updater;
		this.typeLinks = typeLinks;
		this.resolvedDimensionsForEmbeddedModels = resolvedDimensionsForEmbeddedModels;
	}

	/**
	 * Resolving signal dimensions for all blocks of a model.
	 */
	public Map<String, SimulinkDimensionalityResolver> resolveDimensions(SimulinkModel model) throws StorageException {
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);

		// each model object should only be analyzed once
		visitedBlocks.add(model);

		// The first pass can leave blocks with no dimension at all, for example type-linked
		// inports with no resolvable successor. Defaults are set for those, and a second pass then
		// lets the defaults flow on to the blocks that depend on them.
		resolveDimensions(blocks);
		setDefaultDimensionsForTypeLinks();
		resolveDimensions(blocks);
		return resolvedDimensionsForEmbeddedModels;
	}

	/**
	 * Resolving the dimensions for all blocks of a model until no further changes
	 * on the resolved dimensions occur.
	 * <p>
	 * 1. Forward dimension from predecessor to block (i.e., deduce dimension of
	 * block from predecessor). <br/>
	 * 2. Backpropagate dimension information from block to predecessors.
	 */
	private void resolveDimensions(List<SimulinkBlock> blocks) throws StorageException {
		// This is a fixed-point loop. It repeats until a full forward and backward sweep leaves
		// the updater's flag unset, so every pass must report each real change through the updater
		// or the loop stops too early.
		do {
			updater.setBlocksUpdated(false);
			for (SimulinkBlock block : blocks) {
				// Blocks are visited depth first. A block whose predecessors come later in the
				// list pulls them in through checkPrecondition rather than waiting for the next
				// iteration.
				resolveDimensions(block);
			}
			for (SimulinkBlock block : blocks) {
				backpropagateDimensionality(block);
			}
			updateTypeLinks();

			// after every iteration, the circular structure checks need to be reset
			visitedBlocks.clear();
		} while (updater.hasBeenUpdated());
	}

	/**
	 * visitedBlocks stops recursion through checkPrecondition from cycling on feedback loops. It
	 * is cleared after each sweep, so a block is resolved at most once per sweep.
	 */
	private void resolveDimensions(SimulinkBlock block) throws StorageException {
		if (visitedBlocks.contains(block)) {
			return;
		}

		// A block whose every out port already has a dimension is skipped. Blocks without out
		// ports are skipped once any dimension is recorded for them.
		if (!needsUpdate(block)) {
			return;
		}

		// The block is marked before its predecessors are resolved so that a cycle back to it
		// returns at once.
		visitedBlocks.add(block);

		// The order of these checks matters. A library reference wins over every structural rule,
		// and a block with no inports takes its dimension from its successors even if it is a Mux.
		if (SimulinkUtils.referencesCustomLibrary(block)) {
			determineDimensionFromLibrary(block);
		}
		// special case: no explicit predecessor
		else if (block.getInPorts().isEmpty()) {
			determineDimensionsFromSuccessors(block);
		} else if (block.isOfType("Mux")) {
			determineDimensionsOfMuxBlock(block);
		} else if (block.isOfType("Demux")) {
			determineDimensionsOfDemuxBlock(block);
		} else if (dimensionDependsOnPredecessor(block)) {
			determineDimensionFromPredecessor(block);
		}
	}

	/**
	 * Tries to determine the dimension from a predecessor block.
	 */
	private void determineDimensionFromPredecessor(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);

		List<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalities(block);
		if (!inputDimensions.isEmpty()) {
			// if one input signal dimension is larger than all others, we use it
			Optional<SimulinkMatrix> largestSignalDimension = SimulinkDimensionUtils
					.getLargestCommonSignalDimension(inputDimensions);
			// Taken together with the branch below, the same dimension is passed to the updater
			// twice when present.
			largestSignalDimension.ifPresent(simulinkMatrix -> updater.updateDimension(block, simulinkMatrix));

			if (largestSignalDimension.isPresent()) {
				updater.updateDimension(block, largestSignalDimension.get());
			} else {
				// Incompatible inputs leave the block unresolved for this sweep. A later sweep may
				// still resolve it once more inputs are known.
				LOGGER.info("Encountered input signals with incompatible dimensions for block " + block.getName()
						+ " of model " + block.getModel().getName());
			}
		}
	}

	/**
	 * Checks whether the dimension of the block needs to be propagated further
	 */
	private boolean needsUpdate(SimulinkBlock block) {
		if (visitedBlocks.contains(block)) {
			return false;
		}

		if (block.getOutPorts().isEmpty()) {
			return !resolvedDimensions.contains(block);
		}

		// The block counts as resolved only when every out-port index has an entry. One missing
		// port keeps it eligible for update.
		return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
				.allMatch(index -> this.resolvedDimensions.contains(block, index));
	}

	/**
	 * Some block types have a fixed types and thus do not rely on predecessors, in
	 * particular subsystem.
	 */
	private static boolean dimensionDependsOnPredecessor(SimulinkBlock block) {
		return !block.isOfType("SubSystem");
	}

	private void determineDimensionsFromSuccessors(SimulinkBlock block) {
		List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);
		// With nothing downstream to infer from, the block gets the empty default dimension
		// instead of staying unresolved.
		if (successors.isEmpty()) {
			updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		List<SimulinkMatrix> possibleDimensions = new ArrayList<>();

		for (SimulinkBlock successor : successors) {
			List<SimulinkMatrix> types = resolvedDimensions.getDimensionalityForAllPorts(successor);
			if (types.isEmpty()) {
				// If any successor is still unresolved, no guess is made. A later sweep retries
				// once that successor has a dimension.
				return;
			}
			possibleDimensions.addAll(resolvedDimensions.getDimensionalityForAllPorts(successor));
		}
		Optional<SimulinkMatrix> dimension = SimulinkDimensionUtils.getLargestCommonSignalDimension(possibleDimensions);

		if (dimension.isPresent()) {
			updater.updateDimension(block, dimension.get());
			propagateTypeToPredecessor(block, dimension.get().toDimensionFormat());
		}
	}

	/**
	 * Determines dimension for a given block from the library model it references.
	 */
	private void determineDimensionFromLibrary(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);

		List<SimulinkModel> libraryModels = loadSimulinkLibraryModel(block);

		// A missing library still records an empty dimension, so the block counts as resolved and
		// is not retried each sweep.
		if (libraryModels.isEmpty()) {
			resolvedDimensions.setDimensionality(block, SimulinkMatrixFactory.createMatrixFromDimensions(""));
			return;
		}

		for (SimulinkModel libraryModel : libraryModels) {
			String libraryUniformPath = libraryModel.getUniformPath();

			// Each referenced library model gets its own resolver with fresh dimensions. It shares
			// only the cache of embedded models, so nested libraries are reused across blocks.
			SimulinkDimensionalityResolver libraryResolver = new SimulinkDimensionalityResolver(libraryModel,
					libraryLoader, new SimulinkResolvedDimensions(), resolvedDimensionsForEmbeddedModels);
			// Known input dimensions have to be seeded into the library before it is resolved, so
			// that its inports inherit them.
			passDimensionToInPortsOfLibrary(block, libraryResolver);
			libraryResolver.resolveDimensions();

			fetchDimensionInformationFromOutPortsOfLibrary(block, libraryResolver);

			// When several libraries match, each one writes its outputs to the block and the last
			// one resolved is the entry kept in the cache.
			resolvedDimensionsForEmbeddedModels.put(libraryUniformPath, libraryResolver);
		}
	}

	private void backpropagateDimensionality(SimulinkBlock block) {
		// backpropagate dimension only if there is one distinct dimension for all out
		// ports
		List<SimulinkMatrix> dimensions = resolvedDimensions.getDimensionalityForAllPorts(block);
		// If the out ports carry differing dimensions, nothing is pushed back, because no single
		// dimension would fit the predecessor.
		if (dimensions.size() == 1) {
			String dimension = dimensions.get(0).toDimensionFormat();
			propagateTypeToPredecessor(block, dimension);
		}
	}

	private void updateTypeLinks() {
		for (SimulinkBlock block : typeLinks.keySet()) {
			// typelinks for inports which have no direct predecessor
			if (SimulinkUtils.isInport(block) && resolvedDimensions.getInputDimensionalities(block).isEmpty()) {
				determineDimensionsFromSuccessors(block);
			}
		}
	}

	private void setDefaultDimensionsForTypeLinks() {
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (resolvedDimensions.getDimensionalityForAllPorts(block).isEmpty()) {
				updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			}
		}
	}

	/**
	 * Fetches the dimension at the inputs of a Simulink library and sets them at
	 * the inports of the library model to resolve them.
	 */
	private void passDimensionToInPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDimensionalityResolver libraryResolver) {
		for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
			SimulinkMatrix resolvedDimension = resolvedDimensions.getInputDimensionality(libraryBlock,
					inPort.getIndex());
			if (resolvedDimension != null) {
				libraryResolver.addResolvedInPortDimension(inPort.getIndex(), resolvedDimension);
			}
		}
	}

	/**
	 * After dimension has been resolved in {@link SimulinkDimensionalityResolver},
	 * the dimension of all out ports of library is read and set at the outports of
	 * the block referencing the library.
	 */
	private void fetchDimensionInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDimensionalityResolver libraryResolver) {
		Map<String, SimulinkMatrix> outputDimensionsOfLibrary = libraryResolver.getResolvedOutPortDimensions();

		for (Map.Entry<String, SimulinkMatrix> entry : outputDimensionsOfLibrary.entrySet()) {
			String port = entry.getKey();
			SimulinkMatrix dimension = entry.getValue();

			updater.updateDimension(libraryBlock, port, dimension);
		}
	}

	/**
	 * Ensures that dimension of all predecessors has been resolved so the current
	 * block can be resolved properly.
	 */
	private void checkPrecondition(SimulinkBlock block) throws StorageException {
		List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
		for (SimulinkBlock predecessor : predecessors) {
			if (predecessor != null && resolvedDimensions.getDimensionalityForAllPorts(predecessor).isEmpty()) {
				resolveDimensions(predecessor);
			}
		}
	}

	/**
	 * Loads the library model referenced by the specified block.
	 */
	private List<SimulinkModel> loadSimulinkLibraryModel(SimulinkBlock block) throws StorageException {
		List<SimulinkModel> libraryModels;

		libraryModels = libraryLoader.loadLibraryFromBlock(block);
		if (libraryModels.isEmpty()) {
			// Marking the block as visited stops the rest of the current sweep from trying it
			// again. The loader is still called again in the next sweep.
			visitedBlocks.add(block);
			LOGGER.warn(String.format(
					"Referenced Simulink Library for block %s could not be found for Simulink model %s. Signal data dimension information may be incomplete.",
					block.getName(), block.getModel().getUniformPath()));
		}
		if (libraryModels.size() > 1) {
			visitedBlocks.add(block);
			LOGGER.warn(String.format(
					"Referenced Simulink Library for block %s could not be determined definitively for Simulink model %s since multiple libraries provide the used block id. This could lead to falsely propagated information.",
					block.getName(), block.getModel().getUniformPath()));
		}
		return libraryModels;
	}

	/**
	 * Performs backpropagation of type information to the predecessors of the
	 * provided {@code block}.
	 */
	private void propagateTypeToPredecessor(SimulinkBlock block, String dimension) {
		List<SimulinkBlock> blocksToUpdate = new ArrayList<>();

		// An inport has no predecessor inside its own subsystem. Its dimension goes instead to the
		// block that feeds the matching numbered input of the parent subsystem.
		if (SimulinkUtils.isInport(block)) {
			// propagate type to input block of containing subsystem
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils
					.getBlockFromInputPort(block.getParent(), port);
			parentPredecessor.ifPresent(blocksToUpdate::add);
		} else {
			blocksToUpdate = SimulinkNavigationUtils.getPredecessors(block);
		}

		for (SimulinkBlock predecessor : blocksToUpdate) {
			// Only predecessors with no recorded dimension at all are changed, so backpropagation
			// never overrides a resolved value.
			if (!resolvedDimensions.contains(predecessor)) {
				List<SimulinkMatrix> currentDimensions = resolvedDimensions.getDimensionalityForAllPorts(predecessor);
				currentDimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
				Optional<SimulinkMatrix> newDimensionality = SimulinkDimensionUtils
						.getLargestCommonSignalDimension(currentDimensions);
				newDimensionality.ifPresent(simulinkMatrix -> updater.updateDimension(predecessor, simulinkMatrix));
			}
		}
	}

	private void determineDimensionsOfMuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);

		// Determine the sum of inport signal lengths (number of elements) to determine
		// the mux's output signal length.
		List<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalities(block);
		if (inputDimensions.isEmpty()) {
			return;
		}
		// Each scalar input counts as one element and each vector counts as its length. For
		// example, inputs scalar, 3x0 and 0x2 give a sum of 6.
		long sum = 0;
		for (SimulinkMatrix dimension : inputDimensions) {
			if (dimension.isScalar()) {
				sum++;
			} else if (dimension.getNumberOfRows() > 0) {
				// input of shape mx0 equals output of shape m
				sum += dimension.getNumberOfRows();
			} else {
				sum += dimension.getNumberOfColumns();
			}
		}

		// output is a column vector if the first input was one
		SimulinkMatrix port1Dimension = resolvedDimensions.getInputDimensionality(block, "1");
		if (port1Dimension == null) {
			LOGGER.info("Input dimensionality of Mux block " + block.getName() + " in model "
					+ block.getModel().getUniformPath() + " is null.");
			return;
		}

		SimulinkMatrix outputDimension;
		// The orientation of input 1 decides the output shape. A row-oriented first input with sum
		// 6 gives the matrix (6, -1), and any other first input gives (-1, 6).
		if (port1Dimension.getNumberOfRows() > 0) {
			outputDimension = new SimulinkMatrix(sum, -1);
		} else {
			outputDimension = new SimulinkMatrix(-1, sum);
		}
		updater.updateDimension(block, outputDimension);
	}

	private void determineDimensionsOfDemuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		// Splits the input signal length over the outports; the remainder of the
		// division is added to the first outport.
		SimulinkMatrix inputDimension = resolvedDimensions.getInputDimensionality(block, "1");
		if (inputDimension == null) {
			return;
		}

		int remainingNumberOfOutPorts = block.getOutPorts().size();
		// The signal length is the larger of rows and columns, so either vector orientation gives
		// the same split.
		long remainingSignalSize = Math.max(inputDimension.getNumberOfRows(), inputDimension.getNumberOfColumns());

		for (SimulinkOutPort port : block.getOutPorts()) {
			// Each port gets an equal share of what remains plus the remainder. For example,
			// length 7 over 3 ports gives 3, then 2, then 2, so the remainder always goes to the
			// first port.
			long newLength = remainingSignalSize / remainingNumberOfOutPorts
					+ remainingSignalSize % remainingNumberOfOutPorts;
			remainingSignalSize -= newLength;
			remainingNumberOfOutPorts--;
			// a length of one is represented as -1
			if (newLength == 1) {
				// Here -1 in the row count stands for a scalar. The same marker appears in the Mux
				// column vector shapes.
				newLength = -1;
			}
			SimulinkMatrix outputDimension = new SimulinkMatrix(newLength, -1);
			updater.updateDimension(block, port.getIndex(), outputDimension);
		}
	}
}
