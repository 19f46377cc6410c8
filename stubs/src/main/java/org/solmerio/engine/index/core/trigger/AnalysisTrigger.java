// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.AnalysisTrigger (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

/** A trigger of a project's analysis: the block (step class) it runs, its parameters and scheduling settings. */
public class AnalysisTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unique name within the project. */
	private final String name;

	/** The qualified name of the block (step class). */
	private final String blockName;

	/** How the trigger runs beside others. */
	private final ETriggerConcurrency concurrency;

	/** The cost. */
	private final ETriggerCost cost;

	/** The parameters of the block. */
	private final Map<String, List<String>> parameters;

	/** The index names the block uses, by the name the block knows. */
	private final Map<String, String> indexRenames;

	/** The scheduling parameters. */
	private final Map<ESchedulingParameter, String> schedulingParameters;

	/** Creates the trigger. */
	public AnalysisTrigger(String name, String blockName, ETriggerConcurrency concurrency, ETriggerCost cost,
			ListMap<String, String> parameters, Map<String, String> indexRenames,
			Map<ESchedulingParameter, String> schedulingParameters) {
		this.name = name;
		this.blockName = blockName;
		this.concurrency = concurrency;
		this.cost = cost;
		this.parameters = new LinkedHashMap<>();
		parameters.forEach(entry -> this.parameters.put(entry.getKey(), entry.getValue()));
		this.indexRenames = new LinkedHashMap<>(indexRenames);
		this.schedulingParameters = new LinkedHashMap<>(schedulingParameters);
	}

	/** Returns the unique name within the project. */
	public String getName() {
		return name;
	}

	/** Returns the qualified name of the block. */
	public String getBlockName() {
		return blockName;
	}

	/** Returns how the trigger runs beside others. */
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** Returns the cost. */
	public ETriggerCost getCost() {
		return cost;
	}

	/** Returns the parameters of the block. */
	public Map<String, List<String>> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** Returns the index names the block uses, by the name the block knows. */
	public Map<String, String> getIndexRenames() {
		return Collections.unmodifiableMap(indexRenames);
	}

	/** Returns the scheduling parameters. */
	public Map<ESchedulingParameter, String> getSchedulingParameters() {
		return Collections.unmodifiableMap(schedulingParameters);
	}

	/** Returns the parameters as property lines "key = value", one per value. */
	public String getDescription() {
		StringBuilder builder = new StringBuilder();
		parameters.forEach((key, values) -> values
				.forEach(value -> builder.append(key).append(" = ").append(value).append(System.lineSeparator())));
		return builder.toString();
	}
}
