package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Collects type links keyed by the block whose type flows into the linked block. One instance
 * accumulates links across calls, so reusing it for a second model returns links from both.
 */
public class SimulinkTypeLinkExtractor {

	/**
	 * The types of the blocks that pass the label of the signal entering them on to the signal leaving them (they
	 * have one incoming signal).
	 */
	public static final Set<String> BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL = Set.of("Inport", "Outport", "From",
			"Goto", "SignalSpecification", "SignalConversion");

	/** Stores all the links between blocks and ports */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = ArrayListMultimap.create();

	/** The block whose contents the signal label links are extracted for, or {@code null}. */
	private final SimulinkBlock referencedBlock;

	/** Creates an extractor for the type and dimension links of whole models. */
	public SimulinkTypeLinkExtractor() {
		this(null);
	}

	/** Creates an extractor that also extracts the signal label links of the contents of the block. */
	public SimulinkTypeLinkExtractor(SimulinkBlock referencedBlock) {
		this.referencedBlock = referencedBlock;
	}

	/**
	 * Analyzes along which links the signal labels propagate between the blocks below the referenced block: from the
	 * predecessors, parents and shadow ports of the blocks that pass signal labels on.
	 */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractSignalLabelTypeLinks() {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(referencedBlock, true, true)) {
			if (BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL.contains(block.getType())) {
				addLinkToPredecessors(block);
				addLinkToParents(block);
				addLinkToShadowPorts(block);
			}
		}
		return typeLinks;
	}

	/**
	 * Analyzes which blocks are connected to blocks which have the parameter "Inherit
	 * (auto)" in {@link SimulinkModel}s
	 * 
	 * @param model
	 *            model which will be analyzed
	 */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractInheritAutoTypeLinks(SimulinkModel model) {
		// Visits blocks depth first, including nested levels; only blocks using inherit auto get
		// links.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (SimulinkUtils.usesInheritAuto(block)) {
				extractDimensionLinks(block);
			}
		}
		// Returns the internal multimap itself, so later calls on this instance keep adding to the
		// same map.
		return typeLinks;
	}

	/**
	 * Analyzes which blocks are connected with dimension constrained blocks
	 * 
	 * @param model
	 *            model which will be analyzed
	 */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractDimensionLinks(SimulinkModel model) {
		// Same traversal as the inherit auto variant, but selects blocks that inherit their
		// dimension.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (SimulinkUtils.inheritsDimension(block)) {
				extractDimensionLinks(block);
			}
		}
		return typeLinks;
	}

	/**
	 * Adds every kind of link for one block; each step checks its own block kind, so the order
	 * does not change the set of links.
	 */
	private void extractDimensionLinks(SimulinkBlock block) {
		addLinkToPredecessors(block);
		addLinkToParents(block);
		addLinkToShadowPorts(block);
		addStateflowLinks(block);
	}

	private void addLinkToPredecessors(SimulinkBlock block) {
		// Bus creators get no links from their predecessors, so their inputs do not propagate
		// through this step.
		if (block.isOfType("BusCreator")) {
			return;
		}

		for (SimulinkOutPort outPort : SimulinkNavigationUtils.getPredecessorsPorts(block)) {
			SimulinkBlock trigger = outPort.getBlock();

			// A subsystem output comes from the outport block inside it with the same index; if
			// none is found, the port is skipped.
			if (trigger.isOfType("SubSystem")) {
				trigger = SimulinkPortLabelUtils.findPortBlock(trigger, outPort.getIndex(), false);
				if (trigger == null) {
					continue;
				}
			}

			// a predecessor block is only connected to the successor block with the same port
			// index
			// out ports are indexed starting from 1
			if (trigger.getOutPorts().size() > 1) {
				// With several out ports, the link records the out port index so only that output
				// feeds the block.
				typeLinks.put(trigger, new SimulinkTypeLink(trigger, block, outPort.getIndex(), ""));
			} else {
				typeLinks.put(trigger, new SimulinkTypeLink(trigger, block));
			}
		}
	}

	private void addLinkToShadowPorts(SimulinkBlock block) {
		if (SimulinkUtils.isInport(block)) {
			String index = block.getParameter("Port");

			// Links other inport blocks in the same parent with the same port number to this one.
			for (SimulinkBlock port : SimulinkNavigationUtils.findInPortBlocks(block.getParent(), index)) {

				// don't build a link between block and itself
				if (port.equals(block)) {
					continue;
				}

				// in ports are indexed starting from 1
				SimulinkTypeLink typeLink = new SimulinkTypeLink(port, block);
				typeLinks.put(port, typeLink);
			}
		}
	}

	private void addLinkToParents(SimulinkBlock block) {
		if (SimulinkUtils.isInport(block)) {

			// Inports take their type from whatever drives the matching input port of the parent
			// block.
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils
					.getBlockFromInputPort(block.getParent(), port);

			if (parentPredecessor.isPresent()) {
				SimulinkTypeLink typeLink = new SimulinkTypeLink(parentPredecessor.get(), block);
				typeLinks.put(parentPredecessor.get(), typeLink);
			}
		} else if (SimulinkUtils.isOutport(block)) {

			String index = block.getParameter("Port");

			// if an outport block is connected with a parent model, we also create a link
			// between them
			if (block.getParent() != block.getModel()) {
				typeLinks.put(block, new SimulinkTypeLink(block, block.getParent(), "", index));
			}

			// A parent without an out port of this number ends the step here, so no successor
			// links are added.
			SimulinkOutPort parentOutPort = block.getParent().getOutPort(index);
			if (parentOutPort == null) {
				return;
			}

			for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(parentOutPort)) {
				// Successors key the link so their types flow back into this outport block.
				typeLinks.put(successor, new SimulinkTypeLink(successor, block));
			}
		}
	}

	private void addStateflowLinks(SimulinkBlock block) {
		if (block.getParent() != null && block.getParent().getParent() != null) {
			// Only outports whose grandparent is a Stateflow chart are matched by name against the
			// chart's sub blocks.
			if (block.getParent().getParent().isStateflowChartBlock() && SimulinkUtils.isOutport(block)) {
				// every sub chart contains a duplicate of the original port of the parent chart
				List<SimulinkBlock> parentOutPorts = block.getParent().getParent().getSubBlocks().stream()
						.filter(m -> m.getName().equals(block.getName())).collect(Collectors.toList());
				for (SimulinkBlock outPort : parentOutPorts) {
					typeLinks.put(block, new SimulinkTypeLink(block, outPort));
				}
			}
		}
	}
}
