// Stand-in for the host engine's org.solmerio.lib.simulink.util.SimulinkUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;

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
}
