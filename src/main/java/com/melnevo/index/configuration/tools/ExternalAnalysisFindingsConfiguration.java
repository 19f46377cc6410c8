package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Configuration for the findings of an external analysis tool.
 */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Describes relation between findings and their corresponding groups. */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();

	private final EAnalysisTool externalAnalysisTool;

	private ExternalFindingsGroupDescriptionIndex index;

	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(externalAnalysisTool, externalAnalysisTool.getReadableName());
		this.externalAnalysisTool = externalAnalysisTool;

		try {
			// Every step below runs inside one try block, so a SolmeRioException from opening the
			// index, reading groups or reading descriptions is rethrown as a
			// ProjectConfigurationException. The constructor then fails as a whole.
			this.index = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			// Groups must be loaded before descriptions are registered, because registration looks
			// up each description's type id in the groups list. With an empty list every
			// description would be skipped with a warning.
			readGroups();
			List<ExternalFindingsDescription> descriptions = this.index.getDescriptions(externalAnalysisTool);

			registersGroupsAndDescriptions(descriptions);
			// The message manager is initialized with all descriptions, including those that found
			// no group and were not registered.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool, descriptions);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void readGroups() throws SolmeRioException {
		index.getGroups(externalAnalysisTool)
				.forEach(group -> groups.add(group));
	}

	/**
	 * Registers each given {@link ExternalFindingsDescription} as
	 * {@link FindingDescriptor} in the group that contains its type id. Logs a
	 * warning for descriptions without a matching group.
	 */
	private void registersGroupsAndDescriptions(List<ExternalFindingsDescription> descriptions) {
		for (ExternalFindingsDescription description : descriptions) {
			// Each descriptor applies to every ELanguage value, so external findings are not
			// limited by language.
			FindingDescriptor findingDescriptor = new FindingDescriptor(description.getName(), externalAnalysisTool,
					EnumSet.allOf(ELanguage.class), description.getEnablement(), description.getDescription());

			// Only the first group containing the type id is used. A type id listed in several
			// groups is registered in one group only.
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(description.getTypeId());
			if (externalGroup.isPresent()) {
				String groupDescriptor = getGroup(externalGroup.get().getGroupName());
				registerFinding(findingDescriptor, groupDescriptor, description.getTypeId());
			} else {
				// An unmatched description is logged and skipped, not treated as an error, so
				// construction continues.
				LOGGER.warn("No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id "
						+ description.getTypeId());
			}

		}

	}

	/**
	 * Returns the first group that contains the specified finding id.
	 * 
	 * @param findingId
	 *            is the type id of the finding.
	 */
	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		return findMatchingGroup(groups, findingId);
	}

	/** @see #findMatchingGroup(String) */
	public static Optional<ExternalAnalysisGroup> findMatchingGroup(List<ExternalAnalysisGroup> groups,
			String findingId) {
		// The order of the groups list decides the match when groups overlap. For the instance
		// method this is the order returned by the index.
		return groups.stream().filter(group -> group.contains(findingId))
				.findFirst();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);

		// Groups already present in the template are left untouched, so running this twice or
		// sharing a group name with other tools does not register the group twice.
		for (ExternalAnalysisGroup group : groups) {
			String groupName = group.getGroupName();
			if (template.getAnalysisGroup(groupName) == null) {
				// The new group is created with no items. Findings are attached to it by name
				// through registerFinding.
				AnalysisGroupDescriptor analysisGroupDescriptor = new AnalysisGroupDescriptor(groupName,
						new ConfigurationItemBase[0]);
				template.registerAnalysisGroup(analysisGroupDescriptor);
			}
		}
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// Null means no quality indicator is assigned to any group of this tool.
		return null;
	}
}
