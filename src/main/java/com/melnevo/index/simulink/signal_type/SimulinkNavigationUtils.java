package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Utils class which contains methods to find data covariant signal type relationships. */
public class SimulinkNavigationUtils {

	/**
	 * Find the blocks connected to the outPorts of the given block. For connected blocks of type Subsystem, the
	 * corresponding inport blocks inside the Subsystem are returned instead.
	 */
	public static List<SimulinkBlock> getNonSubsystemSuccessorBlocks(SimulinkBlock block) {
		List<SimulinkBlock> successorBlocks = new ArrayList<>();

		for (SimulinkOutPort port : block.getOutPorts()) {
			successorBlocks.addAll(getNonSubsystemSuccessorBlock(block, port.getIndex()));
		}

		return successorBlocks;
	}

	/**
	 * Private helper method for getNonSubsystemSuccessorBlocks
	 */
	private static List<SimulinkBlock> getNonSubsystemSuccessorBlock(SimulinkBlock block, String index) {
		SimulinkOutPort outPort = block.getOutPort(index);

		// An unknown port index yields an empty list.
		if (outPort == null) {
			return new ArrayList<>();
		}

		List<SimulinkBlock> successorBlocks = new ArrayList<>();

		// Lines without a destination port are dropped before the subsystem check.
		List<SimulinkInPort> ports = outPort.getLines().stream().map(SimulinkLine::getDstPort)
				.filter(Objects::nonNull).collect(Collectors.toList());

		for (SimulinkInPort port : ports) {
			// A subsystem is replaced by the Inport blocks inside it whose Port parameter equals
			// the destination port index, so the result never holds the subsystem block itself.
			if (port.getBlock().isOfType("SubSystem")) {
				List<SimulinkBlock> subBlock = findInPortBlocks(port.getBlock(), port.getIndex());

				successorBlocks.addAll(subBlock);
			}
			else {
				successorBlocks.add(port.getBlock());
			}
		}

		return successorBlocks;
	}

	/**
	 * Method to get the connected block from the inputPort.
	 */
	public static Optional<SimulinkBlock> getBlockFromInputPort(SimulinkBlock block, String portIndex) {
		// No connected out port or no in port at that index yields an empty result.
		SimulinkOutPort connectedPort = SimulinkUtils.getConnectedOutPort(block.getInPort(portIndex));
		if (connectedPort == null) {
			return Optional.empty();
		}

		SimulinkBlock connectedBlock = connectedPort.getBlock();

		// A subsystem source is replaced by its Outport block with the same Port parameter, or
		// empty if none matches.
		if (connectedBlock.isOfType("SubSystem")) {
			return findOutPortBlock(connectedBlock, connectedPort.getIndex());
		}

		return Optional.of(connectedBlock);
	}

	/** Find the corresponding SimulinkBlocks of the InPort Blocks of a SubSystem. */
	public static List<SimulinkBlock> findInPortBlocks(SimulinkBlock parent, String index) {
		List<SimulinkBlock> inports = new ArrayList<>();

		for (SimulinkBlock block : parent.getSubBlocks()) {
			// Matches on the Port parameter as a string, so "1" and "01" differ; more than one
			// matching Inport is returned.
			if (SimulinkUtils.isInport(block) && index.equals(block.getParameter("Port"))) {
				inports.add(block);
			}
		}

		return inports;
	}

	/**
	 * Find the corresponding OutPort of a SubSystem Block.
	 */
	private static Optional<SimulinkBlock> findOutPortBlock(SimulinkBlock parent, String index) {
		for (SimulinkBlock block : parent.getSubBlocks()) {
			// Only the first Outport with a matching Port parameter is returned.
			if (SimulinkUtils.isOutport(block) && index.equals(block.getParameter("Port"))) {
				return Optional.of(block);
			}
		}

		return Optional.empty();
	}

	/**
	 * Method to get the Predecessor Blocks and the other blocks connected to their outPorts.
	 */
	public static List<SimulinkBlock> getPredecessorAndSiblingsBlocks(SimulinkBlock block) {
		List<SimulinkOutPort> ports = block.getInLines().stream().map(SimulinkLine::getSrcPort)
				.filter(Objects::nonNull).collect(Collectors.toList());

		List<SimulinkBlock> results = new ArrayList<>();

		for (SimulinkOutPort port : ports) {
			// A predecessor is added once per incoming line, so duplicates are possible.
			results.add(port.getBlock());

			for (SimulinkLine line : port.getLines()) {
				// Dangling lines have no destination block and would fail on the next line.
				if (line.hasUnconnectedEndpoint()) {
					continue;
				}

				SimulinkBlock after = line.getDstPort().getBlock();

				// The queried block itself is left out, but other blocks fed by the same out port
				// are kept even if repeated.
				if (!after.equals(block)) {
					results.add(after);
				}
			}
		}

		return results;
	}

	/**
	 * Out ports feeding this block, one per incoming line with a source; order follows getInLines.
	 */
	public static List<SimulinkOutPort> getPredecessorsPorts(SimulinkBlock block) {
		return block.getInLines().stream()
				.map(SimulinkLine::getSrcPort)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public static List<SimulinkBlock> getPredecessors(SimulinkBlock block) {
		return getPredecessorsPorts(block).stream()
				.map(SimulinkPortBase::getBlock)
				.collect(Collectors.toList());
	}

	/**
	 * Method to get back propagated dependencies. A block has a back propagated dependency with a predecessor if the
	 * connecting in port of the block has a back propagated data type rule specified in
	 * SimulinkDataTypeUtils.isPortWithBackPropagation().
	 */
	public static @NonNull Set<SimulinkBlock> getResolvablePredecessors(@NonNull SimulinkBlock block) {
		// Only lines whose destination port has a back-propagation rule count; the set removes
		// duplicate predecessors.
		return block.getInLines().stream()
				.filter(line -> SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort()))
				.map(SimulinkLine::getSrcPort)
				.filter(Objects::nonNull)
				.map(SimulinkPortBase::getBlock)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Method to get the successors with back propagation of all OutPorts of a block.
	 */
	public static @NonNull Set<SimulinkBlock> getSuccessorsWithBackPropagation(@NonNull SimulinkBlock block) {
		Set<SimulinkBlock> successorsWithBackPropagation = new HashSet<>();

		for (SimulinkOutPort outPort : block.getOutPorts()) {
			successorsWithBackPropagation.addAll(getSuccessorsWithBackPropagation(outPort));
		}

		return successorsWithBackPropagation;
	}

	/**
	 * Method to get the successors of an OutPort of a block.
	 */
	public static @NonNull Set<SimulinkBlock> getSuccessorsWithBackPropagation(@NonNull SimulinkOutPort outPort) {
		Set<SimulinkBlock> successorsWithBackPropagation = new HashSet<>();

		for (SimulinkLine line : outPort.getLines()) {
			SimulinkInPort dstPort = line.getDstPort();
			if (dstPort == null) {
				continue;
			}

			SimulinkBlock successor = dstPort.getBlock();
			if (successor == null) {
				continue;
			}

			// Subsystem Inport blocks are added without checking back propagation on the port.
			if (successor.isOfType("SubSystem")) {
				successorsWithBackPropagation.addAll(findInPortBlocks(successor, dstPort.getIndex()));
				continue;
			}

			if (SimulinkDataTypeUtils.isPortWithBackPropagation(dstPort)) {
				successorsWithBackPropagation.add(successor);
			}
		}

		return successorsWithBackPropagation;
	}
}
