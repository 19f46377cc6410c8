// Stand-in for the host engine's org.solmerio.lib.simulink.util.SimulinkUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

import eu.cqse.check.framework.scanner.ELanguage;

/** Utilities for Simulink models. */
public class SimulinkUtils {

	/** Returns whether the path is that of a Simulink model file. */
	public static boolean isSimulinkModelPath(String path) {
		return ELanguage.fromPath(path) == ELanguage.SIMULINK;
	}

	/**
	 * Lists the blocks below the start block depth-first (parents before their sub blocks).
	 *
	 * @param includeStartBlock
	 *            whether the start block itself is the first of the list
	 * @param includeChartBlockContent
	 *            whether the sub blocks of Stateflow chart blocks are listed
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock startBlock, boolean includeStartBlock,
			boolean includeChartBlockContent) {
		List<SimulinkBlock> blocks = new ArrayList<>();
		if (includeStartBlock) {
			blocks.add(startBlock);
		}
		for (SimulinkBlock subBlock : startBlock.getSubBlocks()) {
			blocks.add(subBlock);
			if (includeChartBlockContent || !subBlock.isStateflowChartBlock()) {
				blocks.addAll(listBlocksDepthFirst(subBlock, false, includeChartBlockContent));
			}
		}
		return blocks;
	}

	/** Lists the start block and all blocks below it depth-first, with the contents of Stateflow chart blocks. */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock startBlock) {
		return listBlocksDepthFirst(startBlock, true, true);
	}

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns the full name of the block: the model's uniform path and the block's qualified name. */
	public static String getFullName(SimulinkBlock block) {
		return block.getModel().getUniformPath() + ":" + block.buildQualifiedName();
	}

	/** Returns whether the block's output data type is "Inherit: auto". */
	public static boolean usesInheritAuto(SimulinkBlock block) {
		return "Inherit: auto".equals(block.getParameter("OutDataTypeStr"));
	}

	/** Returns whether the block inherits its port dimensions (the parameter "PortDimensions" is -1). */
	public static boolean inheritsDimension(SimulinkBlock block) {
		return "-1".equals(block.getParameter("PortDimensions"));
	}

	/** Returns whether the block references a block of a library other than Simulink's own ("simulink/..."). */
	public static boolean referencesCustomLibrary(SimulinkBlock block) {
		String sourceBlock = block.getSourceBlock();
		return block.isOfType("Reference") && sourceBlock != null && !sourceBlock.startsWith("simulink/");
	}

	/** Returns whether the path is that of a Simulink data dictionary file (.sldd). */
	public static boolean isSimulinkDataDictionary(String path) {
		return path.toLowerCase(Locale.ROOT).endsWith(".sldd");
	}

	/** Lists the blocks of the types below (and including) the model depth-first, with chart contents. */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkModel model, Set<String> types) {
		return listBlocksOfTypesDepthFirst(model, types, true, true);
	}

	/** Lists the blocks of the types below the start block depth-first (see {@link #listBlocksDepthFirst}). */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock startBlock, Set<String> types,
			boolean includeStartBlock, boolean includeChartBlockContent) {
		List<SimulinkBlock> blocks = new ArrayList<>();
		for (SimulinkBlock block : listBlocksDepthFirst(startBlock, includeStartBlock, includeChartBlockContent)) {
			if (types.contains(block.getType())) {
				blocks.add(block);
			}
		}
		return blocks;
	}

	/** Returns the out port the line at the in port comes from, or {@code null}. */
	public static SimulinkOutPort getConnectedOutPort(SimulinkInPort inPort) {
		if (inPort == null || inPort.getLine() == null) {
			return null;
		}
		return inPort.getLine().getSrcPort();
	}

	/** Returns the entry with the name and of the type from the first dictionary that has one. */
	public static <T> Optional<T> findDataDictionaryEntry(List<SimulinkDataDictionary> dictionaries, String name,
			Class<T> type) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			Object entry = dictionary.getEntry(name);
			if (type.isInstance(entry)) {
				return Optional.of(type.cast(entry));
			}
		}
		return Optional.empty();
	}

	/** Returns the Inport blocks directly in the subsystem whose parameter "Port" is the index. */
	public static List<SimulinkBlock> findInPortBlocks(SimulinkBlock subsystem, String index) {
		List<SimulinkBlock> inports = new ArrayList<>();
		for (SimulinkBlock block : subsystem.getSubBlocks()) {
			if (isInport(block) && index.equals(block.getParameter("Port"))) {
				inports.add(block);
			}
		}
		return inports;
	}
}
