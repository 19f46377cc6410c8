// Stand-in for the host engine's org.solmerio.engine.index.configuration.ProjectCreator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates (or re-creates) a project from its configuration: registers it in the project index, keeps the configuration
 * in the project's meta index, lets the connectors and then the analysis configurations set up the project's indexes and
 * triggers, and keeps the triggers in the meta index for the scheduler.
 */
public class ProjectCreator {

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The user who creates the project, if known. */
	private final Optional<String> username;

	/** Why the project is created. */
	private final ConfigurationInitializationContext.EInitializationReason reason;

	/** Creates the creator. */
	public ProjectCreator(IndexLayer indexLayer, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason reason) {
		this.indexLayer = indexLayer;
		this.username = username;
		this.reason = reason;
	}

	/** Creates the project, validating its connectors. */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		createProject(projectConfiguration, true, false);
	}

	/**
	 * Creates the project. Connectors are validated if asked to; an existing project of the same public id is
	 * replaced only if asked to, else creating it fails.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validate, boolean replaceExisting)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		Optional<ProjectInfo> existing = projectIndex.tryResolveProject(projectConfiguration.getPrimaryPublicId());
		if (existing.isPresent() && !replaceExisting
				&& !existing.get().getInternalId().equals(projectConfiguration.getInternalId())) {
			throw new ProjectConfigurationException("Project " + projectConfiguration.getPrimaryPublicId() + " exists");
		}
		if (projectConfiguration.getInternalId() == null) {
			projectConfiguration.setInternalId(existing.map(ProjectInfo::getInternalId).orElse(InternalProjectId.create()));
		}
		InternalProjectId internalId = projectConfiguration.getInternalId();
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		AnalysisProfile profile = resolveProfile(projectConfiguration);

		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration previousConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		ProjectTriggers previousTriggers = metaIndex.getValue(ProjectTriggers.class);

		ProjectCreationProxy proxy = new ProjectCreationProxy(profile.getLanguages(), previousConfiguration,
				previousTriggers == null ? null : previousTriggers.triggers);
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer,
				globalStorageSystem, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class), internalId,
				username, reason);
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase connector = createConnector(connectorConfiguration);
			storeDefaultOptionValues(connector, connectorConfiguration);
			connector.init(context);
			if (validate) {
				try {
					connector.validate();
				} catch (ConnectorValidationException e) {
					throw new ProjectConfigurationException("Invalid connector " + connectorConfiguration.getType()
							+ ": " + e.getMessage(), e);
				}
			}
			connector.configureProject(proxy);
			connector.storeConfigurationData(projectStorageSystem);
		}
		// the analysis configurations' triggers come after the connectors' ones, which they read
		ConfigurationTemplate template = new ConfigurationTemplate();
		List<AnalysisConfigurationBase> configurations = ConfigRegistry.getInstance()
				.createConfigurations(profile.getTools(), globalStorageSystem);
		for (AnalysisConfigurationBase configuration : configurations) {
			// a configuration takes its language and tool dependent settings when it registers in the template
			configuration.registerQualityIndicators(template, profile.getLanguages(), profile.getTools());
		}
		applyProfile(template, profile, globalStorageSystem);
		for (AnalysisConfigurationBase configuration : configurations) {
			configuration.configureProject(proxy);
		}

		projectIndex.putProject(new ProjectInfo(internalId, projectConfiguration.getPublicIds(),
				projectConfiguration.getName(), false, false));
		for (Map.Entry<String, Class<?>> index : proxy.getProjectIndexes().entrySet()) {
			projectStorageSystem.openProjectIndex(index.getValue(), index.getKey(), null);
		}
		storeFindingsSchema(proxy, projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null));
		for (Serializable entry : proxy.getMetaIndexEntries()) {
			setMetaValue(metaIndex, entry);
		}
		for (Map.Entry<String, String> entry : proxy.getMetaIndexStringValues().entrySet()) {
			metaIndex.setStringValue(entry.getKey(), entry.getValue());
		}
		metaIndex.setValue(new ProjectTriggers(proxy.getTriggers(), proxy.getPostRevisionAnalysisTriggers()),
				ProjectTriggers.class);
		metaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Sets the template's items to the profile's values; the findings and metrics of the groups that no quality
	 * indicator of the profile holds are off.
	 */
	private static void applyProfile(ConfigurationTemplate template, AnalysisProfile profile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);
		Set<String> enabledGroups = new HashSet<>();
		template.getQualityIndicators().forEach(indicator -> enabledGroups.addAll(indicator.getGroupNames()));
		for (AnalysisGroupDescriptor group : template.getAnalysisGroups()) {
			if (enabledGroups.contains(group.getName())) {
				continue;
			}
			for (ConfigurationItemBase item : group.getConfigurationItems()) {
				if (item instanceof FindingDescriptor) {
					item.setValue(EFindingEnablement.OFF.name());
				} else if (item instanceof MetricDescriptor) {
					item.setValue(Boolean.FALSE.toString());
				}
			}
		}
	}

	/** Replaces the project's finding types by those of the schema entries, with their enablement from the profile. */
	private static void storeFindingsSchema(ProjectCreationProxy proxy, FindingsSchemaIndex schemaIndex)
			throws StorageException {
		PairList<String, FindingTypeDescription> descriptions = new PairList<>();
		for (Object[] entry : proxy.getFindingsSchemaEntries()) {
			String typeId = IndexFinding.makeFindingTypeId((String) entry[0], (String) entry[1]);
			FindingDescriptor finding = (FindingDescriptor) entry[2];
			descriptions.add(typeId, new FindingTypeDescription(typeId, finding.getReadableName(), finding.getTool(),
					finding.getEnablement()));
		}
		schemaIndex.removeValues(schemaIndex.getAllKeys());
		schemaIndex.setValues(descriptions);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Serializable> void setMetaValue(MetaIndex metaIndex, T value) throws StorageException {
		metaIndex.setValue(value, (Class<T>) value.getClass());
	}

	/** Sets the options the configuration leaves out to the descriptor's defaults, in the form options are read. */
	private static void storeDefaultOptionValues(ConnectorDescriptorBase connector,
			ConnectorConfiguration configuration) {
		for (ConfigOptionDescriptorBase option : connector.getOptions()) {
			Object value = option.retrieveValue();
			if (configuration.getOptionValue(option.getName()) != null || value == null) {
				continue;
			}
			if (value instanceof Collection) {
				configuration.setOptionValue(option.getName(), StringUtils.concat((Collection<?>) value, "\n"));
			} else if (value instanceof PairList) {
				PairList<?, ?> pairs = (PairList<?, ?>) value;
				List<String> lines = new ArrayList<>();
				for (int i = 0; i < pairs.size(); i++) {
					lines.add(pairs.getFirst(i) + TriggerBuilder.PAIR_SEPARATOR + pairs.getSecond(i));
				}
				configuration.setOptionValue(option.getName(), String.join("\n", lines));
			} else {
				configuration.setOptionValue(option.getName(), String.valueOf(value));
			}
		}
	}

	/** Returns the embedded profile or the stored profile of the name. */
	private AnalysisProfile resolveProfile(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		if (projectConfiguration.getEmbeddedProfile() != null) {
			return projectConfiguration.getEmbeddedProfile();
		}
		AnalysisProfile profile = indexLayer.openAnalysisProfileIndex()
				.getValue(projectConfiguration.getAnalysisProfileName());
		if (profile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + projectConfiguration.getAnalysisProfileName());
		}
		return profile;
	}

	/** Creates the registered connector descriptor of the configuration's type and sets its options. */
	public static ConnectorDescriptorBase createConnector(ConnectorConfiguration configuration)
			throws ProjectConfigurationException {
		ProjectConfigurationException unknownOptionError = null;
		int fewestUnknownOptions = Integer.MAX_VALUE;
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : ConfigRegistry.getInstance()
				.getConnectorDescriptors()) {
			ConnectorDescriptorBase descriptor;
			try {
				java.lang.reflect.Constructor<? extends ConnectorDescriptorBase> constructor = descriptorClass
						.getDeclaredConstructor();
				constructor.setAccessible(true);
				descriptor = constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ProjectConfigurationException("Cannot create connector " + descriptorClass.getName(), e);
			}
			if (!descriptor.getConnectorEnum().getReadableName().equals(configuration.getType())) {
				continue;
			}
			// kinds named alike (the Jira issue tracker and requirements tool) are told apart by their options; the
			// error names the unknown option of the first kind lacking the fewest
			String unknownOption = null;
			int unknownOptions = 0;
			for (String optionName : configuration.getOptionNames()) {
				if (descriptor.getOptionByName(optionName) == null) {
					unknownOption = unknownOption == null ? optionName : unknownOption;
					unknownOptions++;
				}
			}
			if (unknownOption != null) {
				if (unknownOptions < fewestUnknownOptions) {
					fewestUnknownOptions = unknownOptions;
					unknownOptionError = new ProjectConfigurationException(
							"Unknown option " + unknownOption + " of connector " + configuration.getType());
				}
				continue;
			}
			for (String optionName : configuration.getOptionNames()) {
				descriptor.getOptionByName(optionName).setValue(configuration.getOptionValue(optionName));
			}
			return descriptor;
		}
		if (unknownOptionError != null) {
			throw unknownOptionError;
		}
		throw new ProjectConfigurationException("Unknown or unlicensed connector type " + configuration.getType());
	}

	/** The triggers of a project, kept in its meta index. */
	public static class ProjectTriggers implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The triggers. */
		private final List<AnalysisTrigger> triggers;

		/** The triggers to run after the analysis of a revision, by the analysis state of its branch. */
		private final ListMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionTriggers;

		private ProjectTriggers(List<AnalysisTrigger> triggers,
				ListMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionTriggers) {
			this.triggers = new ArrayList<>(triggers);
			this.postRevisionTriggers = postRevisionTriggers;
		}

		/** Returns the triggers. */
		public List<AnalysisTrigger> getTriggers() {
			return triggers;
		}

		/** Returns the triggers to run after the analysis of a revision whose branch is in the state. */
		public List<Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionTriggers(EAnalysisState state) {
			return postRevisionTriggers.getCollectionOrEmpty(state);
		}
	}
}
