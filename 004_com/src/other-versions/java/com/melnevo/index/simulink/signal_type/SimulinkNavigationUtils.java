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

/**
 * Utility class to navigate between {@link SimulinkBlock}s and their
 * corresponding {@link SimulinkPortBase}s.
 */
public class SimulinkNavigationUtils {

	/**
	 * Inport and outport blocks that have no "Port" parameter are treated as port "1".
	 */
	private static final String PORT_PARAMETER_DEFAULT = "1";

	/**
	 * Gets all blocks connected to this block's out ports without continuing
	 * through subsystem blocks.
	 */
	public static List<SimulinkBlock> getNonSubsystemSuccessorBlocks(SimulinkBlock block) {
		List<SimulinkBlock> successorBlocks = new ArrayList<>();
		for (SimulinkOutPort port : block.getOutPorts()) {
			successorBlocks.addAll(getNonSubsystemSuccessorBlock(block, port.getIndex()));
		}
		return successorBlocks;
	}

	/**
	 * Gets all blocks connected to this block's out port with the given index without continuing
	 * through subsystem blocks.
	 */
	private static List<SimulinkBlock> getNonSubsystemSuccessorBlock(SimulinkBlock block, String index) {
		SimulinkOutPort outPort = block.getOutPort(index);
		if (outPort == null) {
			return new ArrayList<>();
		}
		List<SimulinkBlock> successorBlocks = new ArrayList<>();
		// Lines with no destination block are dropped, so a dangling line adds no successor.
		List<SimulinkInPort> ports = outPort.getLines().stream().map(SimulinkLine::getDstPort).filter(Objects::nonNull).collect(Collectors.toList());
		for (SimulinkInPort port : ports) {
			// A subsystem is not itself returned as a successor; the inport blocks inside it that
			// match the port index are returned instead. Only one level is entered.
			if (port.getBlock().isOfType("SubSystem")) {
				List<SimulinkBlock> subBlock = findInPortBlocks(port.getBlock(),
						port.getIndex());
				successorBlocks.addAll(subBlock);
			} else {
				successorBlocks.add(port.getBlock());
			}
		}
		return successorBlocks;
	}

	/**
	 * Determines the containing and connected block of a given block' port.
	 */
	public static Optional<SimulinkBlock> getBlockFromInputPort(SimulinkBlock block, String portIndex) {
		SimulinkOutPort connectedPort = SimulinkUtils.getConnectedOutPort(block.getInPort(portIndex));
		if (connectedPort == null) {
			return Optional.empty();
		}

		SimulinkBlock connectedBlock = connectedPort.getBlock();
		// A subsystem source is replaced by its inner outport block with the same port index; the
		// result is empty if no such block exists.
		if (connectedBlock.isOfType("SubSystem")) {
			return findOutPortBlock(connectedBlock, connectedPort.getIndex());
		} else {
			return Optional.of(connectedBlock);
		}
	}

	/**
	 * Gets InPort of given Subsystem.
	 */
	public static List<SimulinkBlock> findInPortBlocks(SimulinkBlock parent, String index) {
		List<SimulinkBlock> inports = new ArrayList<>();

		for (SimulinkBlock block : parent.getSubBlocks()) {
			String port = getPortParameterOrDefault(block);
			// More than one inport block can share an index, because shadow inports repeat a port,
			// so every match is returned.
			if (SimulinkUtils.isInport(block) && index.equals(port)) {
				inports.add(block);
			}
		}
		return inports;
	}

	/**
	 * Gets the outport block corresponding to the given outport of a subsystem.
	 */
	private static Optional<SimulinkBlock> findOutPortBlock(SimulinkBlock parent, String index) {
		for (SimulinkBlock block : parent.getSubBlocks()) {
			if (SimulinkUtils.isOutport(block) && index.equals(getPortParameterOrDefault(block))) {
				return Optional.of(block);
			}
		}
		return Optional.empty();
	}

	/**
	 * Gets PredecessorsAndSiblings of a block using the incoming lines of the block and the lines of these predecessors for efficiency.
	 */
	public static List<SimulinkBlock> getPredecessorAndSiblingsBlocks(SimulinkBlock block) {
		// Each predecessor is listed once for every incoming line. Its other destinations are
		// listed as siblings, so the result can contain duplicates.
		List<SimulinkOutPort> ports = block.getInLines().stream().map(SimulinkLine::getSrcPort).filter(Objects::nonNull).collect(Collectors.toList());
		List<SimulinkBlock> results = new ArrayList<>();
		for (SimulinkOutPort port : ports) {
			results.add(port.getBlock());
			for (SimulinkLine line : port.getLines()) {
				// Lines with an unconnected end are skipped, so that getDstPort below is never
				// dereferenced when the line has no destination.
				if (line.hasUnconnectedEndpoint()){
					continue;
				}
				SimulinkBlock after = line.getDstPort().getBlock();
				if (!after.equals(block)) {
					results.add(after);
				}
			}
		}
		return results;
	}

	/**
	 * Retrieves the port parameter of the block or the default value of the port parameter if the port does not contain the
	 * parameter.
	 */
	public static String getPortParameterOrDefault(SimulinkBlock block) {
		String port = block.getParameter("Port");
		// Only inport and outport blocks get the default; any other block without the parameter
		// yields null.
		if (port == null && (SimulinkUtils.isInport(block)
							|| SimulinkUtils.isOutport(block))) {
			return PORT_PARAMETER_DEFAULT;
		}
		return port;
	}

	/**
	 * Gets the out ports of the incoming lines of a block.
	 */
	public static List<SimulinkOutPort> getPredecessorsPorts(SimulinkBlock block) {
		return block.getInLines().stream().map(SimulinkLine::getSrcPort).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Gets the block connected to the incoming lines of a block.
	 */
	public static List<SimulinkBlock> getPredecessors(SimulinkBlock block) {
		return getPredecessorsPorts(block).stream().map(SimulinkPortBase::getBlock).collect(Collectors.toList());
	}

	/**
	 * Gets the predecessors connected to in ports with back propagation.
	 */
	public static @NonNull Set<SimulinkBlock> getResolvablePredecessors(
			@NonNull SimulinkBlock block) {
		// Only in lines whose destination port back-propagates its type are kept. Using a Set
		// removes the duplicates caused by parallel lines.
		return block.getInLines().stream().filter(line -> SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort()))
					.map(SimulinkLine::getSrcPort).filter(Objects::nonNull).map(SimulinkPortBase::getBlock).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/**
	 * Gets the successor's of a SimulinkBlock with back propagation, i.e. resolve datatypes with Inherit.
	 */
	public static @NonNull Set<SimulinkBlock> getSuccessorsWithBackPropagation(@NonNull SimulinkBlock block) {
		Set<SimulinkBlock> successorsWithBackPropagation = new HashSet<>();
		for (SimulinkOutPort outPort : block.getOutPorts()) {
			successorsWithBackPropagation.addAll(getSuccessorsWithBackPropagation(outPort));
		}
		return successorsWithBackPropagation;
	}

	/**
	 * Gets the successors of an out port whose in ports have back propagation. Subsystems are
	 * followed to the corresponding inport blocks.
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

			/* Following Subsystems to the corresponding inport */
			if (successor.isOfType("SubSystem")) {
				successorsWithBackPropagation.addAll(SimulinkNavigationUtils.findInPortBlocks(successor,
						dstPort.getIndex()));
			} else if (SimulinkDataTypeUtils.isPortWithBackPropagation(dstPort)) {
				successorsWithBackPropagation.add(successor);
			}
		}
		return successorsWithBackPropagation;
	}
}
