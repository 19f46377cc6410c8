package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;

/**
 * Splits the blocks of a subsystem into the fragments of clone detection: triples of connected blocks (a block with
 * two of its neighbors), pairs of connected blocks that have no other neighbors, and blocks without neighbors.
 */
public class BlockTripleGenerator {

	private BlockTripleGenerator() {
		// static helpers only
	}

	/** Returns the triples, pairs and singletons of the blocks (neighbors are blocks connected by a line). */
	public static TripleGenerationResult generateTriples(List<SimulinkBlock> blocks) {
		// Blocks are keyed by identity, so two distinct blocks that are equal by equals() stay
		// separate.
		Map<SimulinkBlock, Set<SimulinkBlock>> neighbors = new IdentityHashMap<>();
		for (SimulinkBlock block : blocks) {
			// LinkedHashSet drops repeated lines between the same blocks. It keeps neighbors in
			// the order of their first connection, which fixes the order of the pairs and triples.
			neighbors.put(block, new LinkedHashSet<>());
		}
		for (SimulinkBlock block : blocks) {
			for (SimulinkLine line : block.getOutLines()) {
				if (line.getDstPort() == null) {
					continue;
				}
				SimulinkBlock target = line.getDstPort().getBlock();
				// Self-loops and lines to blocks outside the list are ignored. Both directions are
				// recorded, so neighborhood is undirected.
				if (target != block && neighbors.containsKey(target)) {
					neighbors.get(block).add(target);
					neighbors.get(target).add(block);
				}
			}
		}

		TripleGenerationResult result = new TripleGenerationResult();
		for (SimulinkBlock block : blocks) {
			List<SimulinkBlock> blockNeighbors = new ArrayList<>(neighbors.get(block));
			if (blockNeighbors.isEmpty()) {
				result.singletonBlocks.add(block);
			}
			for (int i = 0; i < blockNeighbors.size(); i++) {
				SimulinkBlock first = blockNeighbors.get(i);
				// A pair is made only when both blocks have exactly one neighbor. The index
				// comparison emits it once, from the earlier block. indexOf scans the list on each
				// check.
				if (blockNeighbors.size() == 1 && neighbors.get(first).size() == 1
						&& blocks.indexOf(block) < blocks.indexOf(first)) {
					result.pairs.add(new Pair<>(block, first));
				}
				for (int j = i + 1; j < blockNeighbors.size(); j++) {
					// Each triple has the block in the middle. A block with k neighbors gives
					// k(k-1)/2 triples, so 3 neighbors give 3.
					result.triples.add(List.of(first, block, blockNeighbors.get(j)));
				}
			}
		}
		return result;
	}

	/** The fragments of a subsystem's blocks. */
	public static class TripleGenerationResult {

		/** The blocks without neighbors. */
		private final List<SimulinkBlock> singletonBlocks = new ArrayList<>();

		/** The connected pairs without other neighbors. */
		private final List<Pair<SimulinkBlock, SimulinkBlock>> pairs = new ArrayList<>();

		/** The triples: a block between two of its neighbors. */
		private final List<List<SimulinkBlock>> triples = new ArrayList<>();

		/** Returns the blocks without neighbors. */
		public List<SimulinkBlock> getSingletonBlocks() {
			return singletonBlocks;
		}

		/** Returns the connected pairs without other neighbors. */
		public List<Pair<SimulinkBlock, SimulinkBlock>> getPairs() {
			return pairs;
		}

		/** Returns the triples: a block between two of its neighbors. */
		public List<List<SimulinkBlock>> getTriples() {
			return triples;
		}
	}
}
