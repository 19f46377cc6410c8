package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class for updating data types. Updating a data type may trigger further updates because of links between blocks or other unspecified data types that inherit their data
 * type.
 */
class SimulinkDataTypeUpdater {
    private final SimulinkResolvedDataTypes resolvedDataTypes;

    /**
     * Mapping from a sender block to its type links. The sender block is the source of the data type, e.g. the data type is inherited from that block.
     */
    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    /** {@link Logger} instance. */
    private static final Logger LOGGER = LogManager.getLogger();

    private boolean blocksUpdated = false;

    /**
     * Creates a new instance.
     */
    public SimulinkDataTypeUpdater(SimulinkResolvedDataTypes resolvedDataTypes,
            Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
        this.resolvedDataTypes = resolvedDataTypes;
        this.typeLinks = typeLinks;
    }

    /**
     * Updates the data type of the given block at the given index with the given new data type and propagates the data type to all linked blocks.
     */
    void updateDataType(SimulinkBlock block, String index, String dataType) {
        // update actual dataType
        if (updateRequired(block, index, dataType)) {
            blocksUpdated = true;
            resolvedDataTypes.setOutputDataType(block, index, dataType);
        }
        // update blocks that inherit types from updated block
        if (!typeLinks.containsKey(block)) {
            return;
        }
        for (SimulinkTypeLink value : typeLinks.get(block)) {
            // An empty sender index means the link applies to every output port.
            if (value.getSenderPortIndex().isEmpty() || value.getSenderPortIndex().equals(index)) {
                // The update check stops recursion: each update must widen the type, so links in a
                // cycle end once nothing grows.
                updateTypeLink(value, dataType);
            }
        }
    }

    /**
     * Updates the data type of all outputs of the given block and propagates the data type to all linked blocks.
     */
    void updateDataType(SimulinkBlock block, String dataType) {
        if (updateRequired(block, dataType)) {
            blocksUpdated = true;
            resolvedDataTypes.setOutputDataType(block, dataType);
        }
        if (!typeLinks.containsKey(block)) {
            return;
        }
        Collection<SimulinkTypeLink> typeLinksForUpdatedBlock = typeLinks.get(block);
        for (SimulinkTypeLink link : typeLinksForUpdatedBlock) {
            updateTypeLink(link, dataType);
        }
    }

    private boolean updateRequired(SimulinkBlock block, String dataType) {
        Set<String> currentDataTypeAutoBlock = resolvedDataTypes.getOutputTypesForAllPorts(block);
        return updateRequired(currentDataTypeAutoBlock, dataType);
    }

    /**
     * Returns whether updating the given block at the given index with the given data type is necessary. This is the case if no data type is stored yet for the index or if
     * the new data type has the largest range of the current and the new data types. Bus data types are never replaced.
     */
    private boolean updateRequired(SimulinkBlock block, String index, String newDataType) {
        // An index with no stored type always takes the new type.
        if (resolvedDataTypes.contains(block, index)) {
            Set<String> currentDataTypes = Set.of(resolvedDataTypes.getOutputDataType(block, index));
            return updateRequired(currentDataTypes, newDataType);
        } else {
            return true;
        }
    }

    private static boolean updateRequired(Set<String> currentDataTypes, String newDataType) {
        // A null type is never stored.
        if (newDataType == null) {
            return false;
        }
        Set<String> possibleDataTypes = new HashSet<>(currentDataTypes);
        possibleDataTypes.add(newDataType);
        if (currentDataTypes.contains("Bus")
                || currentDataTypes.stream().anyMatch(s -> s.startsWith("Bus: "))) {
            // e.g. Bus: <type> was determined before, should not be changed to Bus anymore.
            return false;
        } else {
            String updatedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
            // Updates only for a new type that is strictly the widest; e.g. current {int8} plus
            // int32 gives true, while current {int32} plus int8 gives false.
            return !currentDataTypes.contains(newDataType) && updatedDataType.equals(newDataType);
        }
    }

    private void updateTypeLink(SimulinkTypeLink link, String dataType) {
        String message = "block " + SimulinkUtils.getFullName(link.getReceiver())
                + " gets updated because it depends on block " + SimulinkUtils.getFullName(link.getSender());
        // An empty receiver index sets all outputs of the receiver; otherwise only the named port
        // is set.
        if (link.getReceiverPortIndex().isEmpty()) {
            if (updateRequired(link.getReceiver(), dataType)) {
                LOGGER.debug(message);
                updateDataType(link.getReceiver(), dataType);
            }
        } else {
            if (updateRequired(link.getReceiver(), link.getReceiverPortIndex(), dataType)) {
                LOGGER.debug(message);
                updateDataType(link.getReceiver(), link.getReceiverPortIndex(), dataType);
            }
        }
    }

    /**
     * Callers can reset this flag to run passes until nothing changes.
     */
    public boolean hasBeenUpdated() {
        return blocksUpdated;
    }

    public void setBlocksUpdated(boolean blockUpdated) {
        this.blocksUpdated = blockUpdated;
    }
}
