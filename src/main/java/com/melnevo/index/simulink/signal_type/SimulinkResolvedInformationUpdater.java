package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedInformation;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class that stores resolved information for blocks and propagates it along the type links between blocks.
 * Subclasses decide when an update is required.
 */
public abstract class SimulinkResolvedInformationUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SimulinkResolvedInformation resolvedInformation;

	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/**
	 * Used to mark whether blocks information have been updated.
	 */
	private boolean blocksUpdated = false;

	protected SimulinkResolvedInformationUpdater(SimulinkResolvedInformation resolvedInformation,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		this.resolvedInformation = resolvedInformation;
		this.typeLinks = typeLinks;
	}

	public boolean hasBeenUpdated() {
		return blocksUpdated;
	}

	public void setBlocksUpdated(boolean blockUpdated) {
		this.blocksUpdated = blockUpdated;
	}

	/**
	 * Stored information is only replaced when the subclass says an update is required, but links
	 * are followed even when nothing was stored, so receivers still get a chance to update.
	 */
	public void updateInformation(SimulinkBlock block, String index, String information) {
		if (updateRequired(block, index, information)) {
			blocksUpdated = true;
			resolvedInformation.setOutputInformationForBlock(block, index, information);
		}
		if (typeLinks.containsKey(block)) {
			// Only links leaving this exact output port are followed; an empty sender index is
			// treated as port "1".
			List<SimulinkTypeLink> values = getTypeLinksForBlockAndIndex(typeLinks, block, index);
			for (SimulinkTypeLink value : values) {
				// This checks the receiver against all of its outports, whereas the stored value
				// is per port.
				if (updateRequired(value.getReceiver(), information)) {
					propagateInformation(block, index, information, value);
				}
			}
		}
	}

	protected void propagateInformation(SimulinkBlock block, String index, String information, SimulinkTypeLink link) {
		// By default an indexed update reaches the receiver as a port-less update, so the
		// receiver's port index is ignored unless a subclass overrides this.
		updateInformation(link.getReceiver(), information);
	}

	// gets the type links for the given block and index (considers that an empty index and 1 are the same index)
	private static List<SimulinkTypeLink> getTypeLinksForBlockAndIndex(
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks, SimulinkBlock block, String index) {
		List<SimulinkTypeLink> typeLinksFromIndex = new ArrayList<>();
		for (SimulinkTypeLink typeLink : typeLinks.get(block)) {
			String senderPortIndex = typeLink.getSenderPortIndex();
			if (senderPortIndex.isEmpty()) {
				senderPortIndex = "1";
			}
			if (senderPortIndex.equals(index)) {
				typeLinksFromIndex.add(typeLink);
			}
		}
		return typeLinksFromIndex;
	}

	/**
	 * The port-less variant applies the information to all outports of the block and then passes
	 * it on through every outgoing link, whatever their sender port.
	 */
	public void updateInformation(SimulinkBlock block, String information) {
		if (updateRequired(block, information)) {
			blocksUpdated = true;
			resolvedInformation.setOutputInformationForBlock(block, information);
		}
		if (typeLinks.containsKey(block)) {
			Collection<SimulinkTypeLink> typeLinksForUpdatedBlock = typeLinks.get(block);
			for (SimulinkTypeLink link : typeLinksForUpdatedBlock) {
				propagateInformation(block, information, link);
			}
		}
	}

	protected void propagateInformation(SimulinkBlock block, String information, SimulinkTypeLink link) {
		updateTypeLink(link, information);
	}

	/**
	 * Returns TRUE if the given information requires an update of the information resolved for all outports of the
	 * block.
	 */
	private boolean updateRequired(SimulinkBlock block, String information) {
		Set<String> currentInformation = resolvedInformation.getResolvedInformationForAllOutports(block);
		return updateRequired(currentInformation, information);
	}

	private boolean updateRequired(SimulinkBlock block, String index, String newInformation) {
		// A missing entry, or a stored null for the port, always counts as requiring an update.
		if (resolvedInformation.contains(block, index)) {
			String currentDataTypes = resolvedInformation.getResolvedOutputInformationForBlock(block, index);
			if (currentDataTypes == null) {
				return true;
			}
			return updateRequired(Set.of(currentDataTypes), newInformation);
		}
		return true;
	}

	/**
	 * Compares the newly detected information with existing information. Returns TRUE if an update with the newly
	 * detected information is required.
	 */
	protected abstract boolean updateRequired(Set<String> currentInformation, String newInformation);

	/**
	 * Updates the receiver of the type link with the given information.
	 */
	protected void updateTypeLink(SimulinkTypeLink link, String information) {
		String message = "block " + SimulinkUtils.getFullName(link.getReceiver())
				+ " gets updated because it depends on block " + SimulinkUtils.getFullName(link.getSender());
		// An empty receiver port index means the whole receiver is updated; otherwise only that
		// port is. Recursion stops once updateRequired returns false, so subclasses must
		// eventually answer false to avoid endless propagation around cycles.
		if (link.getReceiverPortIndex().isEmpty()) {
			if (updateRequired(link.getReceiver(), information)) {
				LOGGER.debug(message);
				updateInformation(link.getReceiver(), information);
			}
		} else {
			if (updateRequired(link.getReceiver(), link.getReceiverPortIndex(), information)) {
				LOGGER.debug(message);
				updateInformation(link.getReceiver(), link.getReceiverPortIndex(), information);
			}
		}
	}
}
