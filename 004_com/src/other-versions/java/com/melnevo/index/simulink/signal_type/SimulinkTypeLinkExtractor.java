package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts the type links (dimension and inheritance)
 */
public class SimulinkTypeLinkExtractor {

	/**
	 * Links accumulate across calls on the same instance, so calling both extract methods on one
	 * extractor returns the union of their links.
	 */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = ArrayListMultimap.create();

	/**
	 * Extracts all type links for Inherit: blocks in a model.
	 */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractInheritAutoTypeLinks(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (SimulinkUtils.usesInheritAuto(block)) {
				extractDimensionLinks(block);
			}
		}
		return typeLinks;
	}

	/**
	 * Extracts all type links for blocks in a model that inherit their dimension.
	 */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractDimensionLinks(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (SimulinkUtils.inheritsDimension(block)) {
				extractDimensionLinks(block);
			}
		}
		return typeLinks;
	}

	/**
	 * All four kinds of link are keyed by their source block, which the updater uses to push a
	 * resolved type on to the linked target.
	 */
	private void extractDimensionLinks(SimulinkBlock block) {
		addLinkToPredecessors(block);
		addLinkToParents(block);
		addLinkToShadowPorts(block);
		addStateflowLinks(block);
	}

	/**
	 * Adds links from the predecessors of the block to the block. Predecessor subsystems
	 * are replaced by their corresponding outport block. If a predecessor has more than
	 * one outport, the link also records the index of the connected outport.
	 */
	private void addLinkToPredecessors(SimulinkBlock block) {
		// Bus creator blocks get no links to their predecessors.
		if (block.isOfType("BusCreator")) {
			return;
		}
		for (SimulinkOutPort outPort : SimulinkNavigationUtils.getPredecessorsPorts(block)) {
			SimulinkBlock trigger = outPort.getBlock();
			if (trigger.isOfType("SubSystem")) {
				// A subsystem predecessor is replaced by its inner outport block; if none is
				// found, no link is added for that line.
				trigger = SimulinkPortLabelUtils.findPortBlock(trigger, outPort.getIndex(), false);
				if (trigger == null) {
					continue;
				}
			}

			// The source port index is recorded only when the source has more than one outport, so
			// that the type of the correct output is taken.
			if (trigger.getOutPorts().size() > 1) {
				typeLinks.put(trigger, new SimulinkTypeLink(trigger, block, outPort.getIndex(), ""));
			} else {
				typeLinks.put(trigger, new SimulinkTypeLink(trigger, block));
			}
		}
	}

	private void addLinkToShadowPorts(SimulinkBlock block) {
		// Links the other inport blocks with the same port index in the same parent to this block.
		if (SimulinkUtils.isInport(block)) {
			String index = SimulinkNavigationUtils.getPortParameterOrDefault(block);
			for (SimulinkBlock inport : SimulinkNavigationUtils.findInPortBlocks(block.getParent(), index)) {
				if (inport.equals(block)) {
					continue;
				}
				SimulinkTypeLink typeLink = new SimulinkTypeLink(inport, block);
				typeLinks.put(inport, typeLink);
			}
		}
	}

	/**
	 * Handles the case of nested blocks.
	 */
	private void addLinkToParents(SimulinkBlock block) {
		if (SimulinkUtils.isInport(block)) {
			String port = SimulinkNavigationUtils.getPortParameterOrDefault(block);
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils.getBlockFromInputPort(
					block.getParent(), port);
			if (parentPredecessor.isPresent()) {
				SimulinkTypeLink typeLink = new SimulinkTypeLink(parentPredecessor.get(), block);
				typeLinks.put(parentPredecessor.get(), typeLink);
			}
		} else if (SimulinkUtils.isOutport(block)) {
			String index = SimulinkNavigationUtils.getPortParameterOrDefault(block);
			// Outports at the model root have no subsystem port to link to, so only nested
			// outports are linked up to their parent.
			if (block.getParent() != block.getModel()) {
				typeLinks.put(block, new SimulinkTypeLink(block, block.getParent(), "", index));
			}
			// Add the successors of the block in the parent subsystem
			SimulinkOutPort parentOutPort = block.getParent().getOutPort(index);
			if (parentOutPort == null) {
				return;
			}
			for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(parentOutPort)) {
				typeLinks.put(successor, new SimulinkTypeLink(successor, block));
			}
		}
	}

	private void addStateflowLinks(SimulinkBlock block) {
		// For an outport nested two levels inside a Stateflow chart, every block in the chart with
		// the same name gets a link from it.
		if (block.getParent() != null && block.getParent().getParent() != null && block.getParent()
				.getParent().isStateflowChartBlock() && SimulinkUtils.isOutport(block)) {
			List<SimulinkBlock> parentOutPorts = block.getParent().getParent().getSubBlocks().stream()
					.filter(m -> m.getName()
							.equals(block.getName()))
					.collect(Collectors.toList());
			for (SimulinkBlock outPort : parentOutPorts) {
				typeLinks.put(block, new SimulinkTypeLink(block, outPort));
			}
		}
	}
}
