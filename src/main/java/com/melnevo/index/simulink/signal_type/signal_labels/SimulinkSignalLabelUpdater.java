/*
 * Specialises the shared updater for signal labels: a label moves along a type link only when the
 * sending port or line has no label of its own, so explicitly named signals stop propagation.
 */
package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkResolvedInformationUpdater;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

class SimulinkSignalLabelUpdater extends SimulinkResolvedInformationUpdater {

    public SimulinkSignalLabelUpdater(SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                      Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
        super(propagatedSignalLabels, typeLinks);
    }

    @Override
    protected void propagateInformation(SimulinkBlock block, String index, String information, SimulinkTypeLink link) {
        // An explicit signal name on the outport wins; the PropagatedSignals parameter is read
        // only when no name is set.
        Optional<String> signalLabel = block.getOutPort(index).getSignalName();
        if (signalLabel.isEmpty()) {
            signalLabel = Optional.ofNullable(block.getOutPort(index).getParameter("PropagatedSignals"));
        }
        if (signalLabel.isEmpty()) {
            // Only an unlabelled outport forwards the incoming label to the link's receiver.
            updateInformation(link.getReceiver(), information);
        }
    }

    @Override
    protected void propagateInformation(SimulinkBlock block, String information, SimulinkTypeLink link) {
        // Only the first out line is checked, so a block with several out lines is judged by one
        // of them.
        Optional<SimulinkLine> outLine = block.getOutLines().stream().findFirst();
        // Get name, not label of out line
        Optional<String> enteredSignalLabel = outLine.flatMap(SimulinkLine::getName);
        if (enteredSignalLabel.isEmpty()) {
            updateTypeLink(link, information);
        }
    }

    @Override
    protected boolean updateRequired(Set<String> currentSignalLabels, String signalLabel) {
        // A null label never counts as new, and a label the block already holds is skipped.
        return signalLabel != null && !currentSignalLabels.contains(signalLabel);
    }

}
