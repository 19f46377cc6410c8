package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import eu.cqse.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.types.ENumericDataType;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This class implements the logic to resolve data types of Simulink signals
 * based on known input data types. Carries out a depth-first-search.
 */
class SimulinkDataTypeResolverFromInput {

	/** Data type which is substituted when a dynamic default is encountered. */
	private static final String DEFAULT_DATA_TYPE = "double";

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Map containing already resolved data types. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** Class to load custom Simulink Libraries. */
	private final SimulinkLibraryLoader libraryLoader;

	/** Instance of data dictionary loader. */
	private final DataDictionaryLoader dataDictionaryLoader;

	/** Class to start updates of {@link #resolvedDataTypes}. */
	private final SimulinkDataTypeUpdater updater;

	/** Found type links. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/** List of simulink dictionaries including extracted buses/enums. */
	private final List<SimulinkDataDictionary> dictionaries;

	/**
	 * Signal types coming from different libraries used by this Simulink model.
	 */
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

	/** Bus output data type may be set for these blocks. */
	private static final Set<String> BUS_OUTPUT_SUPPORTED_BLOCKS = Set.of("Assignment", "BusAssignment", "BusCreator",
			"BusSelector", "Constant", "DataStoreRead", "Delay", "Ground", "From", "FromFile", "SignalSpecification",
			"FromWorkspace", "FunctionCaller", "InitialCondition", "Inport", "Switch", "MATLABFcn", "MATLABSystem",
			"Memory", "Merge", "PermuteDimensions", "PreLookup", "RateTransition", "Reshape", "Selector",
			"SignalConversion", "SignalEditor", "SubSystem", "ManualSwitch", "UnitDelay", "Concatenate",
			"ZeroOrderHold");

	/** Used to filter cyclic block connections. */
	private final Set<SimulinkBlock> visitedBlocks;

	public SimulinkDataTypeResolverFromInput(SimulinkLibraryLoader libraryLoader,
			DataDictionaryLoader dataDictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
			Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
			List<SimulinkDataDictionary> dictionaries) {
		this.visitedBlocks = new HashSet<>();
		this.libraryLoader = libraryLoader;
		this.dataDictionaryLoader = dataDictionaryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.typeLinks = typeLinks;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		this.dictionaries = dictionaries;

		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Traverse blocks to resolve data types based on inputs.
	 * 
	 * @return resolved data types for embedded models.
	 */
	public Map<String, SimulinkDataTypeResolver> resolveOutputDataTypes(SimulinkModel model) throws StorageException {
		// Blocks come from a depth-first listing of the whole model, so nested blocks are handled
		// too; the model itself goes into visitedBlocks first so the recursive predecessor checks
		// never re-enter it.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);
		visitedBlocks.add(model);

		resolveOutputDataTypes(blocks);

		// Inherit Auto outputs may be multiplexers dependent on Variant
		// Subsystems which do not set any output.
		setDefaultForInheritAuto(blocks);

		// A second full fixpoint run is needed because the defaults set for Inherit Auto blocks
		// can unlock types of their successors that stayed unresolved in the first run.
		resolveOutputDataTypes(blocks);

		return resolvedDataTypesForEmbeddedModels;
	}

	/** Iteratively tries to resolve data types based on inputs. */
	private void resolveOutputDataTypes(List<SimulinkBlock> blocks) throws StorageException {
		// Repeats whole passes until a pass changes nothing; each pass can only add or widen types
		// through the updater, so the loop ends once no block receives a new type.
		do {
			// The flag must be reset before the pass, otherwise one early update would keep the
			// loop running forever.
			updater.setBlocksUpdated(false);
			resolveDataTypesFromInput(blocks);
			backpropagateOutputDataTypes(blocks);
			updateTypeLinks();
			// visitedBlocks only guards against cycles within a single pass; clearing it lets the
			// next pass revisit blocks whose inputs have since been resolved.
			visitedBlocks.clear();
		} while (updater.hasBeenUpdated());
	}

	/** Resolves type links for subsystem in-ports before we try subsystems. */
	private void updateTypeLinks() {
		// Only in-ports with type links and still no type on output "1" are filled from
		// successors, so in-ports already typed by their inputs keep that type.
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (SimulinkUtils.isInport(block) && resolvedDataTypes.getOutputDataType(block, "1") == null) {
				determineDataTypeFromSuccessors(block);
			}
		}
	}

	/**
	 * Pushes data types from outputs to inputs, if the input is of data type
	 * "Inherit from: input".
	 */
	private void backpropagateOutputDataTypes(List<SimulinkBlock> blocks) {
		for (SimulinkBlock block : blocks) {
			backpropagateOutputDataTypes(block);
		}
	}

	/**
	 * Pushes data type from outputs to inputs, if the input is of data type
	 * "Inherit from: input".
	 */
	private void backpropagateOutputDataTypes(SimulinkBlock block) {
		Set<String> dataTypes = resolvedDataTypes.getOutputTypesForAllPorts(block);
		// Backpropagation only happens when all output ports agree on exactly one type; with no
		// type or several types it is unclear which one to push back, so the block is skipped.
		if (dataTypes.size() != 1) {
			return;
		}

		String dataType = dataTypes.stream().findFirst().orElse(null);

		for (SimulinkLine line : block.getInLines()) {
			SimulinkOutPort srcPort = line.getSrcPort();
			// Lines without a source port, or whose destination port does not take a
			// back-propagated type, are left alone.
			if (srcPort == null || !SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort())) {
				continue;
			}
			String type = resolvedDataTypes.getOutputDataType(srcPort.getBlock(), srcPort.getIndex());
			// An already typed source is never overwritten, and subsystem boundaries are skipped
			// because their in-lines lead to inner in-ports with their own resolution.
			if (type == null && !block.isOfType("SubSystem")) {
				updater.updateDataType(srcPort.getBlock(), srcPort.getIndex(), dataType);
			}
		}
	}

	/** Resolves data types of the given Simulink blocks. */
	private void resolveDataTypesFromInput(List<SimulinkBlock> blocks) throws StorageException {
		for (SimulinkBlock block : blocks) {
			resolveDataTypesFromInput(block);
		}
	}

	/** Resolves data type of the given {@link SimulinkBlock}. */
	private void resolveDataTypesFromInput(SimulinkBlock block) throws StorageException {
		// Subsystems are never typed here; their contents appear in the flat block list and are
		// resolved one by one.
		if (!needsUpdate(block) || block.isOfType("SubSystem")) {
			return;
		}

		// Marked before any recursion so that a cycle of predecessor checks back to this block
		// stops at needsUpdate.
		visitedBlocks.add(block);
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);

		// The order of these branches matters: a library reference, BusCreator, BusSelector,
		// S-Function and n-D interpolation are decided by block kind before the declared output
		// type string is looked at.
		if (SimulinkUtils.referencesCustomLibrary(block)) {
			determineDataTypeFromLibrary(block);
		} else if ("BusCreator".equals(block.getType()) && SimulinkUtils.usesInheritAuto(block)) {
			updater.updateDataType(block, "Bus");

		} else if (block.isOfType("BusSelector") && dataType == null) {
			determineDataTypeFromDataDictionaryBus(block);

		} else if (block.isOfType("S-Function")) {
			determineDataTypeFromStateflow(block);

		} else if (block.isOfType("Interpolation_n-D")) {
			// The table data port is the last in-port, so its index equals the number of in-ports,
			// e.g. 3 in-ports give port "3".
			int tableDataIndex = block.getInPorts().size();
			determineDataTypeFromInput(block, Integer.toString(tableDataIndex));

		} else if (dataType == null //
				|| "Inherit: Same as first input".equals(dataType) //
				|| "Inherit: Same as input".equals(dataType) //
				|| "Inherit: All ports same datatype".equals(dataType)) {
			/* Note: If no type is set we assume "Same as first input" by default. */
			determineDataTypeFromInput(block, "1");

		} else if ("Inherit: Same as second input".equals(dataType)) {
			determineDataTypeFromInput(block, "2");

		} else if ("Inherit: Inherit via internal rule".equals(dataType)) {
			determineDataTypeFromInternalRule(block);

		} else if ("Inherit: Inherit via back propagation".equals(dataType)) {
			determineDataTypeFromBackPropagation(block);

		} else if ("Inherit: Keep MSB".equals(dataType)) {
			determineDataTypeFromMSB(block);

		} else if ("Inherit: Keep LSB".equals(dataType)) {
			determineDataTypeFromLSB(block);

		} else if ("Inherit: Match scaling".equals(dataType)) {
			determineDataTypeMatchScaling(block);

		} else if (dataType.startsWith("Bus")) {
			/* user specified Bus type */
			updater.updateDataType(block, dataType);
		}
	}

	/** Determines data type of bus from data dictionary and predecessor bus. */
	private void determineDataTypeFromDataDictionaryBus(SimulinkBlock block) throws StorageException {
		// Resolving predecessors first makes the in-port type on port "1" available when this pass
		// reaches the block.
		checkPredecessorPrecondition(block);

		String inputDataType = resolvedDataTypes.getInputDataType(block, "1");
		if (inputDataType == null) {
			return;
		}

		/* Get Bus from predecessor */
		String busName = StringUtils.stripPrefix(inputDataType, "Bus: ");
		Optional<SimulinkBus> potentialInputBus = SimulinkUtils.findDataDictionaryEntry(dictionaries, busName,
				SimulinkBus.class);
		if (potentialInputBus.isEmpty()) {
			// An unknown bus marks all outputs "Unknown" so the block is counted as resolved and
			// later passes do not retry it.
			updater.updateDataType(block, "Unknown");
			return;
		}

		/* Get all bus signal types matching busElements in BusSelector */
		String outputSignals = block.getParameter("OutputSignals");
		// OutputSignals lists the selected elements comma separated; the i-th element feeds output
		// port i+1, e.g. "a,b" gives port "1" for a and port "2" for b.
		List<String> busElementNames = StringUtils.splitToList(outputSignals, ",");

		for (int i = 0; i < busElementNames.size(); i++) {
			String busElementName = busElementNames.get(i);
			String portIndex = String.valueOf(i + 1); // Output port count starts with 1

			SimulinkBusElement busElement = potentialInputBus.get().getBusElements().stream()
					.filter(el -> el.getName().equals(busElementName)).findAny().orElse(null);

			if (busElement == null) {
				// Missing elements still get "Unknown" on their port so the other selected
				// elements are still typed.
				updater.updateDataType(block, portIndex, "Unknown");
				String message = String.format(
						"Found unknown bus element %s of bus %s in block %s in model %s."
								+ " Signal data type information may be incomplete.",
						busElementName, busName, block.buildQualifiedName(), block.getModel().getUniformPath());
				LOGGER.warn(message);

				continue;
			}

			updater.updateDataType(block, portIndex, busElement.getDataType());
		}
	}

	/** Returns whether this block still needs update. */
	private boolean needsUpdate(SimulinkBlock block) {
		if (visitedBlocks.contains(block)) {
			return false;
		}

		// Blocks without out-ports are tracked as a whole instead of per port.
		if (block.getOutPorts().isEmpty()) {
			return !resolvedDataTypes.contains(block);
		}

		// The block needs work as long as any single out-port is still missing a type.
		return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
				.allMatch(index -> resolvedDataTypes.contains(block, index));
	}

	/**
	 * Loads library from given {@link SimulinkBlock} and resolve data types of
	 * contained blocks.
	 */
	private void determineDataTypeFromLibrary(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);

		// With no loadable library, "double" is assumed so dependent blocks can go on resolving.
		List<SimulinkModel> libraryModels = loadSimulinkLibraryModel(block);
		if (libraryModels.isEmpty()) {
			// there is no SimulinkModel available.
			// In those cases we set the type to double.
			updater.updateDataType(block, DEFAULT_DATA_TYPE);
			return;

		}

		for (SimulinkModel libraryModel : libraryModels) {

			String libraryUniformPath = libraryModel.getUniformPath();
			// Every library found gets its own resolver with a fresh result map, and it is stored
			// under the library path; with several libraries the later ones write over outputs set
			// by earlier ones.
			SimulinkDataTypeResolver libraryDataTypeAnalyser = new SimulinkDataTypeResolver(libraryModel, libraryLoader,
					dataDictionaryLoader, new SimulinkResolvedDataTypes(), resolvedDataTypesForEmbeddedModels,
					block.getSourceBlock());

			// The in-port types must be handed over before the library is resolved, since the
			// library's out-port types depend on them.
			passDataTypeInformationToInPortsOfLibrary(block, libraryDataTypeAnalyser);

			libraryDataTypeAnalyser.resolveOutputDataTypes();
			fetchDataTypeInformationFromOutPortsOfLibrary(block, libraryDataTypeAnalyser);

			resolvedDataTypesForEmbeddedModels.put(libraryUniformPath, libraryDataTypeAnalyser);
		}
	}

	/**
	 * The data type of all input blocks needs to be set inside the library block,
	 * as the out port type is only known then.
	 */
	private void passDataTypeInformationToInPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDataTypeResolver libraryDataTypeAnalyser) {
		for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
			String resolvedDataType = resolvedDataTypes.getInputDataType(libraryBlock, inPort.getIndex());
			if (resolvedDataType == null) {
				// Unresolved inputs are passed on as "Unknown" so every library in-port has a
				// value.
				resolvedDataType = "Unknown";
			}
			libraryDataTypeAnalyser.addResolvedInPortDataType(inPort.getIndex(), resolvedDataType);
		}
	}

	/**
	 * All identified data types from the out ports of the library need to be mapped
	 * to the respective user block inside the Simulink model and Resolved Data
	 * Types map.
	 */
	private void fetchDataTypeInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDataTypeResolver libraryDataTypeAnalyser) {
		Map<String, String> outputDataTypesOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortDataTypes();
		for (Map.Entry<String, String> entry : outputDataTypesOfLibrary.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			updater.updateDataType(libraryBlock, key, value);
		}
	}

	/**
	 * Loads the libraries from the {@code block}. If no libraries could be loaded,
	 * an empty list is returned.
	 */
	private List<SimulinkModel> loadSimulinkLibraryModel(SimulinkBlock block) throws StorageException {
		List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromBlock(block);
		if (libraryModels.isEmpty()) {
			LOGGER.warn(String.format(
					"Referenced Simulink Library for block %s could not be found for Simulink model %s. "
							+ "Signal data type information may be incomplete.",
					block, block.getModel().getUniformPath()));
		}
		// Several matches are only logged; every match is still used by the caller.
		if (libraryModels.size() > 1) {
			LOGGER.warn(String.format("Referenced Simulink Library for block %s could not be determined definitively"
					+ " for Simulink model %s since multiple libraries provide the used block id."
					+ " This could lead to falsely propagated information.", block, block.getModel().getUniformPath()));
		}

		return libraryModels;
	}

	/** Resolve data type of block from given input port index. */
	private void determineDataTypeFromInput(SimulinkBlock block, String portIndex) throws StorageException {
		checkPredecessorPrecondition(block);

		SimulinkBlock predecessor = SimulinkNavigationUtils.getBlockFromInputPort(block, portIndex).orElse(null);
		// A port without a connected predecessor falls back to "double"; with a predecessor whose
		// type is still unresolved, dataType becomes null and nothing is set during this pass.
		String dataType = DEFAULT_DATA_TYPE;

		if (predecessor != null) {
			dataType = resolvedDataTypes.getInputDataType(block, portIndex);
		}

		if (dataType != null) {
			// Sink blocks have no out-ports, so the type is stored on the block itself.
			if (block.getOutPorts().isEmpty()) {
				updater.updateDataType(block, dataType);
				propagateTypeToPredecessor(block, dataType);
			}

			// Every out-port gets the same inherited type, and each one also widens Inherit Auto
			// predecessors.
			for (SimulinkOutPort port : block.getOutPorts()) {
				updater.updateDataType(block, port.getIndex(), dataType);
				propagateTypeToPredecessor(block, dataType);
			}
		}
	}

	/** Determines data type for "Inherit via internal rule". */
	private void determineDataTypeFromInternalRule(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);
		// Switch, Find and PreLookup have their own rules and do not need the set of input types.
		if (block.isOfType("Switch") || block.isOfType("MultiPortSwitch")) {
			processSwitchBlock(block);
			return;
		} else if (block.isOfType("Find")) {
			updater.updateDataType(block, "Bus");
			return;
		} else if (block.isOfType("PreLookup")) {
			processPrelookupBlock(block);
			return;
		}

		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);

		// With no resolved inputs yet the block stays open and is retried in the next pass.
		if (inputDataTypes.isEmpty()) {
			return;
		}

		/** for the following blocks we have this corresponding mapping */
		if (isBlockWithDiscreteBlockInternalRuleTypeResolution(block)) {
			// Discrete blocks prefer single over double, and any purely non-floating input gives
			// fixdt.
			if (inputDataTypes.contains("single")) {
				updater.updateDataType(block, "single");
			} else if (inputDataTypes.contains("double")) {
				updater.updateDataType(block, "double");
			} else {
				updater.updateDataType(block, "fixdt");
			}
			return;
		}

		/** switch on block type and select action following internal rule */
		if (block.isOfType("MinMax")) {
			if (!inputDataTypes.isEmpty()) {
				// MinMax takes any one of the input types; with mixed inputs the result depends on
				// set iteration order.
				updater.updateDataType(block, CollectionUtils.getAny(inputDataTypes));
			}
			return;
		} else if (block.isOfType("Reference") && block.isOfSourceType("Difference")) {
			if (inputDataTypes.contains("boolean")) {
				// Boolean inputs to a Difference are widened to uint8 since a difference of
				// booleans cannot be held as boolean.
				updater.updateDataType(block, "uint8");
			} else if (!inputDataTypes.isEmpty()) {
				updater.updateDataType(block, CollectionUtils.getAny(inputDataTypes));
			}
			return;
		} else if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			// One of the types was not numeric
			return;
		} else if (determineDataTypeFromBlockSpecificRules(block, inputDataTypes)) {
			// For the specific block type, we could apply a specific rule to determine the
			// data type
			return;
		} else {
			LOGGER.warn("Simulink output data type " + MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule")
					+ " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType())
					+ " in Simulink Model " + block.getModel().getUniformPath());
		}

	}

	/**
	 * Some block types define particular rules how the output data type is derived.
	 * This method approximates these rules. If no special rule is known, returns
	 * {@code false}.
	 */
	private boolean determineDataTypeFromBlockSpecificRules(SimulinkBlock block, Set<String> inputDataTypes) {

		if (block.isOfType("Sqrt")) {
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			updater.updateDataType(block, outputDataType);
			return true;
		} else if (block.isOfType("Gain")) {

			// Reached only when every input is an integer or boolean name, because
			// setNonNumericDatatypeIfPresent ran before; other names would fail in valueOf.
			Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);

			// Unknown input types return early
			if (integerDataTypes.isEmpty()) {
				return true;
			}

			String gainType = block.getParameter("ParamDataTypeStr");

			// An explicit gain parameter type counts as one more input, and it is added to the
			// caller's set, which is changed in place.
			if (EnumUtils.isValidEnumIgnoreCase(ENumericDataType.class, gainType)) {
				// the data type of the gain is explicitly set -> we need to to consider it
				integerDataTypes.add(ENumericDataType.valueOf(gainType.toUpperCase(Locale.ROOT)));
				inputDataTypes.add(gainType);

				String largestDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
				// in any case, increase type by one to prevent overflow
				Optional<String> nextLargerIntType = selectNextLargerIntTypeForGainBlock(largestDataType);

				// Integer results are widened by one step, e.g. int8 with gain int8 gives int16;
				// int32 is kept and uint32 becomes uint64.
				if (nextLargerIntType.isPresent()) {
					updater.updateDataType(block, nextLargerIntType.get());
					return true;
				}

				// gain type is not part of out selection -> find best matching in set
				ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);

				// Reached when the largest type has no larger step in the table above; the type
				// that contains all inputs is used instead.
				updater.updateDataType(block, containingDataType.name().toLowerCase());
				return true;
			}

			// A gain without a known numeric parameter type cannot be bounded, so fixdt is used.
			updater.updateDataType(block, "fixdt");
			return true;

		} else if (block.isOfType("Product")) {
			processProductBlock(block, inputDataTypes);
			return true;
		} else if (block.isOfType("Abs")) {
			processAbsBlock(block, inputDataTypes);
			return true;
		} else if (block.isOfType("Sum")) {
			processSumBlock(block, inputDataTypes);
			return true;
		}

		return false;
	}

	/**
	 * Selects data type larger than {@code largestDataType} in the order
	 * "X_int{8,8,16,32,64}-> X_int{16,16,32,32,64}".
	 */
	private static Optional<String> selectNextLargerIntTypeForGainBlock(String largestDataType) {

		// Table: int8 to int16, uint8 to uint16, int16 to int32, uint16 to uint32, int32 stays
		// int32, uint32 to uint64, 64 bit types stay; any other name gives empty.
		if ("int8".equals(largestDataType)) {
			return Optional.of("int16");
		} else if ("uint8".equals(largestDataType)) {
			return Optional.of("uint16");
		} else if ("int16".equals(largestDataType)) {
			return Optional.of("int32");
		} else if ("uint16".equals(largestDataType)) {
			return Optional.of("uint32");
		} else if ("int32".equals(largestDataType)) {
			return Optional.of("int32");
		} else if ("uint32".equals(largestDataType)) {
			return Optional.of("uint64");
		} else if ("int64".equals(largestDataType) || "uint64".equals(largestDataType)) {
			return Optional.of(largestDataType);
		}

		return Optional.empty();
	}

	/**
	 * Selects data type larger than {@code largestDataType} in the order
	 * "X_int{8,8,16,32,64}-> X_int{16,16,32,64,64}".
	 */
	private static Optional<ENumericDataType> selectNextLargerIntTypeForProductBlock(
			ENumericDataType containingDataType) {
		// Same steps as for Gain except that int32 goes to int64; 64 bit types stay as they are.
		switch (containingDataType) {
		case INT8:
			return Optional.of(ENumericDataType.INT16);
		case UINT8:
			return Optional.of(ENumericDataType.UINT16);
		case INT16:
			return Optional.of(ENumericDataType.INT32);
		case UINT16:
			return Optional.of(ENumericDataType.UINT32);
		case INT32:
		case INT64:
			return Optional.of(ENumericDataType.INT64);
		case UINT32:
		case UINT64:
			// no higher bitlength available
			return Optional.of(ENumericDataType.UINT64);
		default:
			return Optional.empty();
		}
	}

	/** Infers output edge case for {@link SimulinkBlock} of type "Sum". */
	private void processSumBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);

		// Compatible integer ranges sum into the widest input; a boolean result becomes uint8
		// because a sum of booleans can exceed 1.
		if (SimulinkDataTypeUtils.rangesAreCompatible(integerDataTypes)) {
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			if ("boolean".equals(outputDataType)) {
				updater.updateDataType(block, "uint8");
			} else {
				updater.updateDataType(block, outputDataType);
			}
		} else {
			// Incompatible ranges, e.g. signed with unsigned, have no common integer type, so
			// fixdt is used.
			updater.updateDataType(block, "fixdt");
		}
	}

	/**
	 * Infers output edge case for {@link SimulinkBlock} of type
	 * {@code Product}.
	 */
	private void processProductBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);
		ENumericDataType smallestDataType = SimulinkDataTypeUtils.getSmallestDataType(integerDataTypes);
		ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);

		// Two or more inputs up to 32 bit whose largest input is itself a 32 bit type would need
		// more than 32 bits for the product, e.g. uint32 times uint8, so fixdt is used.
		if (((integerDataTypes.size() > 1) && integerDataTypes.contains(containingDataType)
				&& EnumSet.of(ENumericDataType.INT32, ENumericDataType.UINT32).contains(containingDataType))
				&& EnumSet.of(ENumericDataType.INT8, ENumericDataType.UINT8, ENumericDataType.INT16,
						ENumericDataType.UINT16, ENumericDataType.INT32, ENumericDataType.UINT32)
						.containsAll(integerDataTypes)) {
			// If the product block has only inputs up to 32 bit
			// and one of these inputs is the largest data type (over all datatypes),
			// then we must assume that an overflow will occur
			// and thus the larger type does not suffice
			updater.updateDataType(block, "fixdt");
		} else {
			// Widening only applies when the containing type is one of the inputs; otherwise it is
			// already larger than each input.
			if (integerDataTypes.contains(containingDataType)) {
				Optional<ENumericDataType> nextLargerType = selectNextLargerIntTypeForProductBlock(containingDataType);

				if (nextLargerType.isPresent()) {
					containingDataType = nextLargerType.get();
				}
			}

			// if the range of the containing datatype is larger than the datatype supported
			// by uint32
			// we cannot actually use the containing datatype, but have to fallback to a
			// fixed_point
			// since such a multiplcation would be unrealistic
			if (containingDataType.max().compareTo(ENumericDataType.UINT32.max()) > 0) {

				// If some of the product block inputs are uint8s or int32s ...
				if (smallestDataType == ENumericDataType.UINT8 || smallestDataType == ENumericDataType.INT32) {
					// this check prevents absurdly large multiplications that result in multiple
					// (U)INT64 values:
					// A multiplication with uint32(2^32) as an input would result in a multiply
					// block with 17 (uint32) inputs!
					// such a scenario is only set if all but one input is a (u)int8 (u)int16 or
					// (u)int32

					updater.updateDataType(block, containingDataType.name().toLowerCase());

				} else {
					// we cannot realistically have multiplications over enormous ranges (like 64
					// bit) almost as many times
					updater.updateDataType(block, "fixdt");
				}

			} else {

				// Results up to the uint32 range, e.g. int8 times int8 giving int16, are used as
				// they are.
				updater.updateDataType(block, containingDataType.name().toLowerCase());
			}
		}
	}

	/**
	 * Infers output edge case for {@link SimulinkBlock} of type {@code Switch}.
	 */
	private void processSwitchBlock(SimulinkBlock block) {
		// Only the data inputs take part, and the types are merged pairwise in the order fixdt,
		// enum, Bus, double, Unknown, then the larger numeric range; no data input types gives
		// "double".
		String outputDataType = resolvedDataTypes
				.getInputDataTypes(block, SimulinkDataTypeUtils.getInputDataPortNumbers(block)).stream()
				.reduce((var prevType, var nextType) -> {
					if ("fixdt".equals(prevType) || "fixdt".equals(nextType)) {
						return "fixdt";
					} else if ("enum".equals(prevType) || "enum".equals(nextType)) {
						return "enum";
					} else if (prevType.startsWith("Bus") || nextType.startsWith("Bus")) {
						return "Bus";
					} else if ("double".equals(prevType) || "double".equals(nextType)) {
						return "double";
					} else if ("Unknown".equals(prevType) || "Unknown".equals(nextType)) {
						return "Unknown";
					} else {
						return SimulinkDataTypeUtils.compareRangeOfNumericDataTypes(prevType, nextType) >= 0 ? prevType
								: nextType;
					}
				}).orElse(DEFAULT_DATA_TYPE);
		if (block.isOfType("Switch")) {
			String port3Type = resolvedDataTypes.getInputDataType(block, "3");

			// The boolean override only applies when the merged type is uint8 and the control
			// input on port "3" is boolean.
			if ("uint8".equals(outputDataType) && "boolean".equals(port3Type)) {
				// if the switch operator's control signal is boolean the output should be boolean, too
				// regardless of what the other types are or how the subsystem sets the output
				outputDataType = port3Type;
			}
		}

		updater.updateDataType(block, outputDataType);
	}

	/** Infers output edge case for {@link SimulinkBlock} of type "Prelookup". */
	private void processPrelookupBlock(SimulinkBlock block) {
		// PreLookup only sets output port "2" and only from input port "2"; an unresolved input
		// leaves it open.
		String dataType = resolvedDataTypes.getInputDataType(block, "2");
		if (!StringUtils.isEmpty(dataType)) {
			updater.updateDataType(block, "2", dataType);
		}
	}

	/**
	 * Infers output edge case for {@link SimulinkBlock} of type "Abs".
	 */
	private void processAbsBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		// The absolute value of a signed type fits its unsigned counterpart of the same width,
		// e.g. int8 gives uint8; the smallest width present wins.
		if (inputDataTypes.contains("int8") || inputDataTypes.contains("uint8")) {
			updater.updateDataType(block, "uint8");
			propagateTypeToPredecessor(block, "uint8");
		} else if (inputDataTypes.contains("int16") || inputDataTypes.contains("uint16")) {
			updater.updateDataType(block, "uint16");
			propagateTypeToPredecessor(block, "uint16");
		} else if (inputDataTypes.contains("int32") || inputDataTypes.contains("uint32")) {
			updater.updateDataType(block, "uint32");
			propagateTypeToPredecessor(block, "uint32");
		} else if (inputDataTypes.contains("int64") || inputDataTypes.contains("uint64")) {
			updater.updateDataType(block, "uint64");
			propagateTypeToPredecessor(block, "uint64");
		} else {
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			updater.updateDataType(block, outputDataType);
			propagateTypeToPredecessor(block, outputDataType);
		}

		// Logged on every call, even though a type has been set above.
		LOGGER.warn("Simulink output data type " + MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule")
				+ " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType())
				+ " in Simulink Model " + block.getModel().getUniformPath());
	}

	/**
	 * Sets the output data type if one of the input data types is unknown, a bus,
	 * a floating point or a fixed point type.
	 * 
	 * @return true if the data type was set, otherwise false.
	 */
	private boolean setNonNumericDatatypeIfPresent(SimulinkBlock block, Set<String> inputDataTypes) {
		// Checked in order: any Unknown input wins over bus, then floating point, then fixed
		// point; a plain integer set returns false so the caller applies its integer rules.
		if (inputDataTypes.contains("Unknown")) {
			updater.updateDataType(block, "Unknown");
		} else if (inputDataTypes.stream().anyMatch(type -> type.startsWith("Bus"))) {
			if (BUS_OUTPUT_SUPPORTED_BLOCKS.contains(block.getType())) {
				updater.updateDataType(block, "Bus");
			} else {
				// Blocks that cannot output a bus receive bus inputs as "double".
				updater.updateDataType(block, "double");
			}
		} else {
			Optional<String> possibleOutputDataType = SimulinkDataTypeUtils
					.selectFloatingPointDataTypeWithLargestRange(inputDataTypes);
			if (possibleOutputDataType.isPresent()) {
				updater.updateDataType(block, possibleOutputDataType.get());
			} else {
				if (SimulinkDataTypeUtils.containsFixedPointDataTypes(inputDataTypes)) {
					updater.updateDataType(block, "fixdt");
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * <p>
	 * Returns whether we resolve the {@link SimulinkBlock} with the "Inherit via
	 * internal rule" the same way as other discrete blocks. We have identified 2
	 * cases: {@link SimulinkBlock}s of type {@code DiscreteIntegrator},
	 * {@code DiscreteTransferFcn} or {@code DiscreteFilter} and
	 * {@link SimulinkBlock}s of
	 * </p>
	 * 
	 * <pre>
	 *  type: "Reference" and
	 *  sourceType: "Discrete Derivative"
	 * </pre>
	 * 
	 * @return if resolution to discrete blocks apply
	 */
	public static boolean isBlockWithDiscreteBlockInternalRuleTypeResolution(SimulinkBlock block) {

		// Compared against the block type directly, so any block type outside these three and
		// Reference returns false.
		if (Set.of("DiscreteIntegrator", "DiscreteTransferFcn", "DiscreteFilter").contains(block.getType())) {
			return true;
		}

		if ("Reference".equals(block.getType())) {
			String sourceType = block.getSourceType();
			return "Discrete Derivative".equals(sourceType);
		}

		return false;
	}

	/**
	 * Determines the data type for "Inherit via back propagation" from the
	 * successor blocks.
	 */
	private void determineDataTypeFromBackPropagation(SimulinkBlock block) throws StorageException {
		checkSuccessorPrecondition(block);

		Set<SimulinkBlock> successorsWithBackPropagation = SimulinkNavigationUtils
				.getSuccessorsWithBackPropagation(block);

		// With no back-propagating successors the internal rule decides the type alone.
		if (successorsWithBackPropagation.isEmpty()) {
			// Fallback
			determineDataTypeFromInternalRule(block);
			return;
		}

		Set<String> possibleDataTypes = new HashSet<>();

		successorsWithBackPropagation.forEach(
				successor -> possibleDataTypes.addAll(resolvedDataTypes.getOutputTypesForAllPorts(successor)));

		// The input types of every direct successor are also gathered, so the block is widened to
		// fit where its signal goes.
		SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).forEach(successor -> {
			Set<String> inputDataPortNumbers = SimulinkDataTypeUtils.getInputDataPortNumbers(successor);
			possibleDataTypes.addAll(resolvedDataTypes.getInputDataTypes(successor, inputDataPortNumbers));
		});

		String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);

		updater.updateDataType(block, resolvedDataType);
	}

	/**
	 * Takes the data type of the {@code block} from the most significant bits of
	 * the predecessor.
	 */
	private void determineDataTypeFromMSB(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);

		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);

		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String resolvedDataType;
		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else if (inputDataTypes.size() == 1) {
			resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
		} else {
			// TODO This is a safe resolution, but not the exact behavior for MSB resolution
			// in Simulink.

			boolean isBooleanOrInt8 = inputDataTypes.stream()
					.allMatch(e -> e.equals("int8") || e.equals("boolean"));
			if (isBooleanOrInt8) {
				resolvedDataType = "int16";
			} else {
				resolvedDataType = "fixdt";
			}
		}

		updater.updateDataType(block, resolvedDataType);
	}

	/**
	 * Takes the data type of the {@code block} from the least significant bits of
	 * the predecessor.
	 */
	private void determineDataTypeFromLSB(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);

		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);

		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String resolvedDataType;
		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else if (inputDataTypes.size() == 1) {
			resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
		} else if (inputDataTypes.stream().allMatch(s -> "uint8".equals(s) || "int8".equals(s))) {
			resolvedDataType = "int8";
		} else if (inputDataTypes.stream().allMatch(s -> "uint16".equals(s) || "int16".equals(s))) {
			resolvedDataType = "int16";
		} else if (inputDataTypes.stream().allMatch(s -> "uint32".equals(s) || "int32".equals(s))) {
			resolvedDataType = "int32";
		} else if (inputDataTypes.stream().allMatch(s -> "uint64".equals(s) || "int64".equals(s))) {
			resolvedDataType = "int64";
		} else {
			// TODO This is a safe resolution, but not the exact behavior for LSB resolution
			// in Simulink.

			boolean isBooleanOrInt8 = inputDataTypes.stream()
					.allMatch(e -> e.equals("int8") || e.equals("boolean"));
			if (isBooleanOrInt8) {
				resolvedDataType = "int16";
			} else {
				resolvedDataType = "fixdt";
			}
		}

		updater.updateDataType(block, resolvedDataType);
	}

	/**
	 * Determines the data type for "Match scaling": floating point inputs keep the
	 * largest floating point type, otherwise a fixed point type is assumed.
	 */
	private void determineDataTypeMatchScaling(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);

		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);

		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String resolvedDataType;
		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else {
			resolvedDataType = "fixdt";
		}

		updater.updateDataType(block, resolvedDataType);
	}

	/**
	 * Iterates over all blocks and checks whether the block has an output signal of
	 * type "Inherit Auto". If so, this method sets the default output type for the
	 * respective block.
	 */
	private void setDefaultForInheritAuto(List<SimulinkBlock> blocks) {
		for (SimulinkBlock block : blocks) {
			// Only Inherit Auto blocks with no type on any port get the default, so partly typed
			// blocks keep their types.
			if (SimulinkUtils.usesInheritAuto(block) && resolvedDataTypes.getOutputTypesForAllPorts(block).isEmpty()) {
				updater.updateDataType(block, DEFAULT_DATA_TYPE);
			}
		}
	}

	/** Assumes the output data type based on the successor blocks. */
	private void determineDataTypeFromSuccessors(SimulinkBlock block) {
		// Without non-subsystem successors there is nothing to infer from, so the default is used
		// and the block no longer blocks the loop.
		if (SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).isEmpty()) {
			// Fallback: Successor graph between subsystems cannot be determined due to
			// cyclic connections...
			updater.updateDataType(block, DEFAULT_DATA_TYPE);
			return;
		}

		Set<String> possibleDataTypes = new HashSet<>();

		for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(block)) {
			Set<String> types = resolvedDataTypes.getOutputTypesForAllPorts(successor);
			// One untyped successor stops the whole inference, so a later pass can include its
			// type instead of deciding on a part of the successors.
			if (types.isEmpty()) {
				// Collect after all output types resolved
				return;
			}
			possibleDataTypes.addAll(types);
		}

		if (!possibleDataTypes.isEmpty()) {
			String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);

			updater.updateDataType(block, resolvedDataType);
			propagateTypeToPredecessor(block, resolvedDataType);
		}
	}

	/**
	 * We check whether the type of the predecessor is already resolved, if not, we
	 * go deeper in the dependency graph.
	 */
	private void checkPredecessorPrecondition(SimulinkBlock block) throws StorageException {
		// Recursing into predecessors without types makes the search depth-first; needsUpdate and
		// visitedBlocks stop it on cycles.
		List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
		for (SimulinkBlock predecessor : predecessors) {
			if (predecessor != null && resolvedDataTypes.getOutputTypesForAllPorts(predecessor).isEmpty()) {
				resolveDataTypesFromInput(predecessor);
			}
		}
	}

	/** Analogous to {@link #checkPredecessorPrecondition(SimulinkBlock)}. */
	private void checkSuccessorPrecondition(SimulinkBlock block) throws StorageException {
		List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);
		for (SimulinkBlock successor : successors) {
			if (successor != null && resolvedDataTypes.getOutputTypesForAllPorts(successor).isEmpty()) {
				resolveDataTypesFromInput(successor);
			}
		}
	}

	/** Converts the given data type names into {@link ENumericDataType}s. */
	private static Set<ENumericDataType> createEIntegerDataTypeSet(Set<String> dataTypes) {
		// Every name must be a constant of ENumericDataType, e.g. "int16" maps to INT16; callers
		// pass only integer or boolean names, since other names fail in valueOf.
		return dataTypes.stream().filter(Objects::nonNull)
				.map(s -> ENumericDataType.valueOf(s.toUpperCase(Locale.ROOT))).collect(Collectors.toSet());
	}

	/**
	 * Widens the output data type of predecessors that use "Inherit: auto" by the
	 * given data type.
	 */
	private void propagateTypeToPredecessor(SimulinkBlock block, String dataType) {
		List<SimulinkBlock> blocksToUpdate = new ArrayList<>();

		// For an in-port the signal comes from outside, so the block feeding the parent's port
		// with the same number is the one widened.
		if (SimulinkUtils.isInport(block)) {
			// If the block is an In port we only use the predecessor from the parent block
			// One exception may be MCBs where we don't have subsystem blocks...
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils.getBlockFromInputPort(block.getParent(),
					port);
			parentPredecessor.ifPresent(blocksToUpdate::add);
		} else {
			// For other (sub-system) blocks we consider all predecessors.
			blocksToUpdate.addAll(SimulinkNavigationUtils.getResolvablePredecessors(block));
		}

		for (SimulinkBlock predecessor : blocksToUpdate) {
			if (SimulinkUtils.usesInheritAuto(predecessor)) {
				// The new type is merged with the existing ones and the widest range wins, so a
				// predecessor is only ever widened, never narrowed.
				Set<String> currentDataTypes = resolvedDataTypes.getOutputTypesForAllPorts(predecessor);
				currentDataTypes.add(dataType);
				String newDatatype = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(currentDataTypes);
				updater.updateDataType(predecessor, newDatatype);
			}
		}
	}

	/** Extracts types of the given {@code block} from its Stateflow chart. */
	private void determineDataTypeFromStateflow(SimulinkBlock block) {
		// S-Function outputs are typed only through the parent's Stateflow chart; otherwise the
		// block stays open and is logged.
		if (!(block.getParent() instanceof StateflowBlock)) {
			String message = String.format(
					"Found S-Function block %s with SID %s in model %s which is not inside a Stateflow Block.",
					block.getName(), block.getParameter("SID"), block.getModel().getUniformPath());
			LOGGER.warn(message);
			return;
		}

		StateflowChart chart = ((StateflowBlock) block.getParent()).getChart();
		StateflowVariableTypeExtractor extractor = new StateflowVariableTypeExtractor(resolvedDataTypes);

		for (SimulinkOutPort outPort : block.getOutPorts()) {
			String portName = outPort.getParameter("Name");
			// Ports without a name cannot be matched to chart variables and stay unresolved.
			if (portName == null || portName.isEmpty()) {
				continue;
			}
			String stateflowType = extractor.determineType(portName, chart);
			if (stateflowType == null) {
				continue;
			}
			String realStateflowType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(stateflowType, false);

			// Only fixdt, enum, numeric, Bus and Unknown results are stored, as the category names
			// used elsewhere here; other types leave the port open.
			if (realStateflowType.startsWith("fixdt")) {
				updater.updateDataType(block, outPort.getIndex(), "fixdt");
			} else if (realStateflowType.startsWith("enum")) {
				updater.updateDataType(block, outPort.getIndex(), "enum");
			} else if (EnumUtils.isValidEnum(ENumericDataType.class, realStateflowType.toUpperCase(Locale.ROOT))
					|| realStateflowType.startsWith("Bus") || realStateflowType.equals("Unknown")) {
				updater.updateDataType(block, outPort.getIndex(), realStateflowType);
			}
		}
	}
}
