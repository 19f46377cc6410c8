// Stand-in for the host engine's eu.cqse.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor (not part of this program): only the members this program calls.
package eu.cqse.check.simulink.stateflow_data_typing;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Determines the data types of the variables of Stateflow charts: the declared data type of the chart's data item
 * (parameters "name" and "dataType"); for an inherited type, the single data type resolved for the chart's Outport
 * block of that name.
 */
public class StateflowVariableTypeExtractor {

	/** The data types resolved so far. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** Constructor. */
	public StateflowVariableTypeExtractor(SimulinkResolvedDataTypes resolvedDataTypes) {
		this.resolvedDataTypes = resolvedDataTypes;
	}

	/** Returns the data type of the chart's variable with the name, or {@code null} if unknown. */
	public String determineType(String variableName, StateflowChart chart) {
		for (StateflowData data : chart.getData()) {
			if (!variableName.equals(data.getParameter("name"))) {
				continue;
			}
			String dataType = data.getParameter("dataType");
			if (dataType != null && !dataType.startsWith("Inherit")) {
				return dataType;
			}
			return determineInheritedType(variableName, chart);
		}
		return null;
	}

	private String determineInheritedType(String variableName, StateflowChart chart) {
		for (SimulinkBlock block : chart.getBlock().getSubBlocks()) {
			if (SimulinkUtils.isOutport(block) && variableName.equals(block.getName())) {
				Set<String> dataTypes = resolvedDataTypes.getOutputTypesForAllPorts(block);
				if (dataTypes.size() == 1) {
					return dataTypes.iterator().next();
				}
			}
		}
		return null;
	}
}
