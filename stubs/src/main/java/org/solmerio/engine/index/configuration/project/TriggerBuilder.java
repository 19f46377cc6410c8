// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.TriggerBuilder (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Collects the settings of an analysis trigger of a project. */
public class TriggerBuilder {

	/** The separator of the two values of a pair list parameter. */
	public static final String PAIR_SEPARATOR = " -> ";

	/** The qualified name of the block. */
	private final String blockName;

	/** How the trigger runs beside others. */
	private final ETriggerConcurrency concurrency;

	/** The cost. */
	private ETriggerCost cost = ETriggerCost.CHEAP;

	/** The parameters. */
	private final ListMap<String, String> parameters = new ListMap<>();

	/** The index renames. */
	private final Map<String, String> indexRenames = new LinkedHashMap<>();

	/** The scheduling parameters. */
	private final Map<ESchedulingParameter, String> schedulingParameters = new EnumMap<>(ESchedulingParameter.class);

	/** Creates the builder for the block class, running isolated from other triggers writing the same output. */
	public TriggerBuilder(Class<?> blockClass) {
		this(blockClass, ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	/** Creates the builder for the block class. */
	public TriggerBuilder(Class<?> blockClass, ETriggerConcurrency concurrency) {
		this(blockClass.getName(), concurrency);
	}

	/** Creates the builder for the block of the qualified name. */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this.blockName = blockName;
		this.concurrency = concurrency;
	}

	/** Returns the name of a trigger of the block for the identifier (such as a repository identifier). */
	public static String buildTriggerName(String identifier, String simpleBlockName) {
		return simpleBlockName + " (" + identifier + ")";
	}

	/** Returns the block name without package. */
	public String getSimpleBlockName() {
		return blockName.substring(blockName.lastIndexOf('.') + 1);
	}

	/** Adds a value of the block parameter. */
	public TriggerBuilder addBlockParameter(String name, String value) {
		parameters.add(name, value);
		return this;
	}

	/** Adds a value of an attribute of the block parameter; the step sees it as parameter "name.attribute". */
	public TriggerBuilder addBlockParameter(String name, String attribute, String value) {
		return addBlockParameter(name + "." + attribute, value);
	}

	/** Adds the values of the block parameter. */
	public void addBlockParameters(String name, Collection<String> values) {
		parameters.addAll(name, values);
	}

	/**
	 * Adds a timestamp (or date) value of the block parameter: a date (yyyy-MM-dd[THH:mm[:ss]] or relative, e.g. "1
	 * year ago") as its start in milliseconds, as the steps read it; an empty value adds none.
	 */
	public void addTimestampBlockParameter(String name, String timestamp) {
		if (timestamp == null || timestamp.isBlank()) {
			return;
		}
		parameters.add(name, ConnectorUtils.parseDate(timestamp)
				.map(date -> String.valueOf(date.toInstant().toEpochMilli())).orElse(timestamp.trim()));
	}

	/** Adds the pairs as values "first -> second" of the parameter. */
	public void addPairListStepParameter(String name, PairList<?, String> pairs) {
		for (int i = 0; i < pairs.size(); i++) {
			parameters.add(name, pairs.getFirst(i) + PAIR_SEPARATOR + pairs.getSecond(i));
		}
	}

	/** Lets the block use the index of the new name where it expects the index of the old name. */
	public void renameIndex(String oldName, String newName) {
		indexRenames.put(oldName, newName);
	}

	/** Sets the cost. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		this.cost = cost;
		return this;
	}

	/** Sets a scheduling parameter. */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, String value) {
		schedulingParameters.put(parameter, value);
		return this;
	}

	/** Creates the trigger of the name. */
	public AnalysisTrigger build(String name) {
		return new AnalysisTrigger(name, blockName, concurrency, cost, parameters, indexRenames, schedulingParameters);
	}
}
