package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Message manager for the findings of an external analysis tool whose finding types are described by the users (as
 * {@link ExternalFindingsDescription}s). A finding's group is its type id; the category is the tool's name.
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {

	/** The managers by tool. */
	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> INSTANCES = new EnumMap<>(
			EAnalysisTool.class);

	/** The tool. */
	private final EAnalysisTool tool;

	/** The descriptions by type id. */
	private final Map<String, ExternalFindingsDescription> descriptionsByTypeId = new HashMap<>();

	/**
	 * A null description list throws here.
	 */
	private ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		this.tool = tool;
		for (ExternalFindingsDescription description : descriptions) {
			// With duplicate type ids, the later description replaces the earlier one.
			descriptionsByTypeId.put(description.getTypeId(), description);
		}
	}

	/** Creates (or replaces) the manager of the tool with the given descriptions. */
	public static synchronized void initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		// Replaces only the map entry. Managers returned earlier keep their old descriptions.
		INSTANCES.put(tool, new ExternalAnalysisToolMessageManager(tool, descriptions));
	}

	/** Returns the manager of the tool, created with the given descriptions if there is none yet. */
	public static synchronized ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		// The descriptions are used only when the tool has no manager yet; otherwise they are
		// ignored. Use initializeMessageManagerFor to replace them.
		return INSTANCES.computeIfAbsent(tool, key -> new ExternalAnalysisToolMessageManager(key, descriptions));
	}

	@Override
	public String getFindingCategoryName() {
		return tool.getName();
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// Any id is its own group, even one that hasRule reports as unknown.
		return ruleId;
	}

	/** Returns the name of the described finding type, or the type id if it is not described. */
	@Override
	public String getReadableNameFor(String ruleId) {
		ExternalFindingsDescription description = descriptionsByTypeId.get(ruleId);
		if (description == null) {
			return ruleId;
		}
		return description.getName();
	}

	@Override
	public boolean hasRule(String ruleId) {
		// True only for described type ids.
		return descriptionsByTypeId.containsKey(ruleId);
	}
}
