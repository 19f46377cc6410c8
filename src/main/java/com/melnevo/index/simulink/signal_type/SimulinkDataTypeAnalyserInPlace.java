/*
 * Assigns output data types that can be read from a block alone, visiting every block of the model
 * depth-first. For each block it first takes types from data-dictionary signal objects bound to
 * its out ports, then maps the block's declared output data type through an ordered chain of cases
 * to a concrete type. All writes go through one SimulinkDataTypeUpdater built over the
 * resolvedDataTypes and typeLinks handed in, so each assignment is also pushed along the type
 * links to dependent blocks. That updater keeps a new type only if it has the largest range among
 * the old and new types, so the order of writes matters little except for Bus types, which are
 * never replaced.
 */
package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.builder.SimulinkSignal;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class that resolves the data types which can be determined from a block itself, i.e. from its parameters or from
 * the signal objects of its out ports.
 */
class SimulinkDataTypeAnalyserInPlace {

    /**
     * If we have a block with an unknown output data type which has unspecified bit length for signed numbers, use 32 as the minimum size.
     */
    private static final String MINIMUM_SIGNED_DATATYPE = "int32";

    /**
     * If we have a block with an unknown output data type which has unspecified bit length for unsigned numbers, use 32 as the minimum size.
     */
    private static final String MINIMUM_UNSIGNED_DATATYPE = "uint32";

    /**
     * Shares the caller's resolved-type store and link graph, so results land directly in the
     * caller's data.
     */
    private final SimulinkDataTypeUpdater updater;

    SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes,
            Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
        updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
    }

    /**
     * Resolves the data types for all blocks in the Simulink model
     */
    public void resolveDataTypes(SimulinkModel model, List<SimulinkDataDictionary> dataDictionaries)
            throws StorageException {
        // Both steps run for every block, with signal objects first; a type from block parameters
        // then replaces it only if it has a larger range.
        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
            determineDataTypeFromSignalObject(block, dataDictionaries);
            determineDataTypeFromBlockParameters(block, dataDictionaries);
        }
    }

    private void determineDataTypeFromSignalObject(SimulinkBlock block,
            List<SimulinkDataDictionary> dataDictionaries) {
        for (SimulinkOutPort outPort : block.getOutPorts()) {
            // Only ports explicitly bound to a signal object are considered, and the
            // constant-first equals also treats a missing parameter as off.
            boolean useSignalFromDictionary = "on".equals(outPort.getParameter("MustResolveToSignalObject"));
            if (!useSignalFromDictionary) {
                continue;
            }

            String signalName = outPort.getParameter("Name");
            // The port's Name parameter is the key looked up among the dictionary's SimulinkSignal
            // entries; if no entry is found, the port is skipped.
            Optional<SimulinkSignal> signalFromDictionary = SimulinkUtils.findDataDictionaryEntry(dataDictionaries,
                    signalName, SimulinkSignal.class);
            if (signalFromDictionary.isEmpty()) {
                continue;
            }
            String dataType = signalFromDictionary.get().getDataType();
            // "auto" carries no concrete type, so nothing is written and later phases may still
            // resolve this port.
            if (!"auto".equals(dataType)) {
                // The indexed overload is used, so only links whose sender port is unset or equals
                // this port index propagate the type.
                signalFromDictionary.ifPresent(simulinkSignal -> updater.updateDataType(block, outPort.getIndex(),
                        dataType));
            }
        }
    }

    private void determineDataTypeFromBlockParameters(SimulinkBlock block,
            List<SimulinkDataDictionary> dataDictionaries) {
        // A null result means there is no declared output type to interpret, so the block is left
        // to other phases.
        String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
        if (dataType == null) {
            return;
        }

        // PreLookup is tested before any type string because its outputs get per-port types from
        // several parameters. After that, the first matching branch wins, so built-in types are
        // handled before the fixdt and enum checks.
        if (block.isOfType("PreLookup")) {
            determineDataTypeOfPrelookup(block);
        } else if ("Inherit: Inherit via internal rule".equals(dataType)) {
            // The internal rule calculates the lengths of strings.
            if (block.isOfType("StringFind")) {
                // Only StringFind and StringLength get a type under the internal rule; other
                // blocks with this setting are left unresolved.
                updater.updateDataType(block, MINIMUM_SIGNED_DATATYPE);
            } else if (block.isOfType("StringLength")) {
                updater.updateDataType(block, MINIMUM_UNSIGNED_DATATYPE);
            }
        } else if (SimulinkDataTypeUtils.isBuiltInDataType(dataType)) {
            updater.updateDataType(block, dataType);
        } else if ("Inherit: Logical (see Configuration Parameters: Optimization)".equals(dataType)) {
            determineDataTypeLogical(block);
        } else if ("Inherit: Inherit from 'Constant value'".equals(dataType)) {
            determineDataTypeFromConstantValue(block, dataDictionaries);
        } else if (dataType.toLowerCase().startsWith("fixdt")) {
            // The prefix test ignores case, so "fixdt(1,16,4)" and "FIXDT(0,8)" both take this
            // branch.
            determineFixedDataType(block);
        } else if (SimulinkDataTypeUtils.isEnumDataType(dataType)) {
            determineEnumDataType(block);
        } else if (block.isOfType("Interpolation_n-D") && !"Inherit: Inherit via back propagation".equals(dataType)
                && "Dialog".equals(block.getParameter("TableSource"))) {
            // Table-derived types are used only when the table is entered in the dialog and the
            // block does not inherit through back propagation.
            determineDataTypeFromTableData(block);
        } else if (block.isOfType("LookupNDDirect") && "off".equals(block.getParameter("TableIsInput"))) {
            // The same table-based derivation applies when the table does not come from an input
            // port.
            determineDataTypeFromTableData(block);
        }
    }

    /**
     * Maps the PreLookup output selection to ports: the index type goes to port "1" and the
     * fraction type to port "2".
     */
    private void determineDataTypeOfPrelookup(SimulinkBlock block) {
        String outputSelection = block.getParameter("OutputSelection");
        String indexDataType = block.getParameter("IndexDataTypeStr");
        String fractionDataType = block.getParameter("FractionDataTypeStr");
        // A fraction type that is not built-in falls back to the breakpoint type. If that type is
        // itself inherited from breakpoint data, it is derived from the BreakpointsData value.
        if (!SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
            fractionDataType = block.getParameter("BreakpointDataTypeStr");
        }
        if ("Inherit: Inherit from 'Breakpoint data'".equals(fractionDataType)) {
            fractionDataType = SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("BreakpointsData"));
        }
        // With index-only output, the fraction type computed above is ignored.
        if ("Index only".equals(outputSelection)) {
            updater.updateDataType(block, "1", indexDataType);
        } else if ("Index and fraction".equals(outputSelection)) {
            updater.updateDataType(block, "1", indexDataType);
            // Port 2 is written only when the fraction type resolved to a built-in type; otherwise
            // it stays open for later phases.
            if (SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
                updater.updateDataType(block, "2", fractionDataType);
            }
        } else if ("Index and fraction as bus".equals(outputSelection)) {
            // Marks all outputs as "Bus", which the updater will not replace afterwards.
            updater.updateDataType(block, "Bus");
        }
    }

    private void determineDataTypeLogical(SimulinkBlock block) {
        updater.updateDataType(block, "boolean");
    }

    private void determineFixedDataType(SimulinkBlock block) {
        // We don't care about the scaling of the fixed data type, just about the real data type
        String dataType = SimulinkDataTypeUtils
                .getRealDataTypeOfFixedDataType(SimulinkDataTypeUtils.getUnresolvedOutputDataType(block), false);
        // Only the underlying real type of the fixed-point spec is recorded.
        updater.updateDataType(block, dataType);
    }

    private void determineDataTypeFromConstantValue(SimulinkBlock block,
            List<SimulinkDataDictionary> dataDictionaries) {
        // Resolution order is the data dictionary, then the model workspace, then the literal
        // value itself. For example, a name defined in both a dictionary and the workspace takes
        // its type from the dictionary.
        String constantValue = SimulinkDataTypeUtils.getInherentValueOfConstant(block);

        Optional<String> resolvedDataType = resolveDataTypeFromDataDictionary(constantValue, dataDictionaries);

        if (resolvedDataType.isEmpty()) {
            resolvedDataType = resolveDataTypeFromModelWorkspace(constantValue, block.getModel());
        }
        if (resolvedDataType.isEmpty()) {
            resolvedDataType = Optional.of(SimulinkDataTypeUtils.determineDataTypeOfValue(constantValue));
        }

        // get() cannot fail here, because the last step always stores a present Optional.
        updater.updateDataType(block, resolvedDataType.get());
    }

    private void determineEnumDataType(SimulinkBlock block) {
        updater.updateDataType(block, "enum");
    }

    /**
     * Determines the datatype for the Interpolation_n-D and LookupNDDirect when they get data from the dialog. The
     * data type is obtained from the table data.
     */
    private void determineDataTypeFromTableData(SimulinkBlock block) {
        // The type is derived from the literal Table parameter, so it reflects the values as
        // written in the dialog.
        String dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("Table"));
        updater.updateDataType(block, dataType);
    }

    private static Optional<String> resolveDataTypeFromDataDictionary(String constantValue,
            List<SimulinkDataDictionary> dataDictionaries) {
        // Both kinds of entry are looked up under the constant's text; a MatlabVariable wins over
        // a SimulinkParameter of the same name.
        Optional<MatlabVariable> variableEntry = SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue,
                MatlabVariable.class);
        Optional<SimulinkParameter> parameterEntry = SimulinkUtils.findDataDictionaryEntry(dataDictionaries,
                constantValue, SimulinkParameter.class);

        if (variableEntry.isEmpty() && parameterEntry.isEmpty()) {
            return Optional.empty();
        }

        String dataType;
        String value;
        if (variableEntry.isPresent()) {
            dataType = variableEntry.get().getDataType();
            value = variableEntry.get().value;
        } else {
            dataType = parameterEntry.get().getDataType();
            value = parameterEntry.get().value;
        }

        // An "auto" entry has no declared type, so the type is inferred from the entry's stored
        // value.
        if ("auto".equals(dataType)) {
            dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(value);
        }
        return Optional.of(dataType);
    }

    private static Optional<String> resolveDataTypeFromModelWorkspace(String constantValue, SimulinkModel model) {
        // Checks only parameters in the model's own workspace; a missing parameter lets the caller
        // fall back to the literal value.
        Optional<SimulinkParameter> parameter = model.modelWorkspace.findParameter(constantValue);
        if (parameter.isEmpty()) {
            return Optional.empty();
        }

        String dataType = parameter.get().getDataType();
        // As with dictionary entries, "auto" falls back to inferring from the parameter's value.
        if ("auto".equals(dataType)) {
            dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.get().value);
        }
        return Optional.of(dataType);
    }
}
