package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.sap.SAPSystemOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Frequently used logic for {@link ProjectInfo} objects */
public class AbapProjectUtils {

	/** Parse the ABAP configuration from the external credentials for the Git connector. */
	private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");

	/**
	 * Finds all ABAP GIT connectors for the given project including their namespaces.
	 *
	 * @param projectIndex
	 * 		The {@link ProjectIndex}.
	 * @param externalCredentialsIndex
	 * 		The {@link ExternalCredentialsIndex}.
	 * @param indexLayer
	 * 		The {@link IndexLayer}.
	 * @param projectId
	 * 		The identifier of the project.
	 * @return The map from SAP configuration identifiers to namespaces.
	 */
	public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject(
			ProjectIndex projectIndex, ExternalCredentialsIndex externalCredentialsIndex, IndexLayer indexLayer, String projectId)
			throws StorageException {
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		// Unknown or deleting projects yield an empty, not an error, so callers need no null
		// check.
		if(projectInfo == null || projectInfo.isDeleting()) {
			return CollectionUtils.emptyMap();
		}

		Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();
		ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo.getId(), indexLayer);
		// A later connector with the same configuration id replaces the namespaces of an earlier
		// one.
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			Optional<String> configurationId = parseSapConfigurationId(connector, externalCredentialsIndex);
			if(!configurationId.isPresent()) {
				continue;
			}
			// Namespaces are collected from both include and exclude patterns of the connector.
			IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(
					false,
					parseAbapNamespace(connector.getOptionValue("Included file names")),
					parseAbapNamespace(connector.getOptionValue("Excluded file names"))
			);
			configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
		}
		return configurationIdsWithNamespaces;
	}

	/**
	 * Finds all ABAP GIT connectors for the given project.
	 *
	 * @param projectIndex
	 * 		The {@link ProjectIndex}.
	 * @param externalCredentialsIndex
	 * 		The {@link ExternalCredentialsIndex}.
	 * @param indexLayer
	 *            The {@link IndexLayer}.
	 * @param projectId
	 *            The identifier of the project.
	 * @return The set of SAP configuration identifiers.
	 */
	public static Set<String> resolveSapConfigurationIdsForProject(ProjectIndex projectIndex, ExternalCredentialsIndex externalCredentialsIndex,
			IndexLayer indexLayer, String projectId) throws StorageException {
		// Key set view of a fresh map, so it carries the same connector filtering as the namespace
		// variant.
		return resolveSapConfigurationIdsWithNamespacesForProject(projectIndex, externalCredentialsIndex, indexLayer, projectId).keySet();
	}

	/** Parses the SAP configuration identifier from the given connector. */
	private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration, ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// ABAP Git connectors name their SAP connection directly; plain Git connectors only reveal
		// it through their URI.
		if (connectorConfiguration.getType().equals(ERepositoryConnector.ABAP_GIT.getReadableName())) {
			return Optional.of(connectorConfiguration.getOptionValue("SAP connection"));
		} else if (connectorConfiguration.getType().equals(ERepositoryConnector.GIT.getReadableName())) {
			String accountIdentifier = connectorConfiguration.getOptionValue("Account");
			Optional<ExternalCredentials> externalCredentials = Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
			if (!externalCredentials.isPresent()) {
				// A Git connector referencing a missing account fails the whole lookup instead of
				// being skipped.
				throw new InternalServerErrorException("No external credentials " + accountIdentifier + " found.");
			}
			String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
			String uri = UniformPathUtils.normalizeAllSeparators(StringUtils.ensureEndsWith(externalCredentials.get().uri, "/") + pathSuffix);
			Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(uri);
			// find() rather than matches() so anything after "/git" is allowed; the lazy group
			// takes the shortest segment up to the first "/git".
			if(matcher.find()) {
				return Optional.of(matcher.group(1));
			}
		}
		// Connectors of other types, or Git URIs without the ABAP path, are not ABAP connectors.
		return Optional.empty();
	}

	/**
	 * Returns all unique ABAP namespaces of the given file patterns.
	 *
	 * @param filesPattern
	 * 		Ant patterns separated by commas or line breaks.
	 * @return A unique list of upper-case ABAP namespaces.
	 */
	@VisibleForTesting
	static List<String> parseAbapNamespace(String filesPattern) {
		// Null or empty option values yield no namespaces.
		if (StringUtils.isEmpty(filesPattern)) {
			return CollectionUtils.emptyList();
		}
		// Blank entries from "\r\n" pairs or trailing commas are trimmed later and then dropped by
		// the filters.
		String[] filePatterns = filesPattern.split("[,\\r\\n]");

		// Only patterns ending in *.abap or ** carry a namespace; patterns starting with # are skipped

		Predicate<String> isAbapFilePattern = pattern ->
				!pattern.startsWith("#") && (pattern.endsWith("*.abap") || pattern.endsWith("**"));
		Function<String, String> parseNamespace = pattern ->
				// The namespace is everything before the first *
				pattern.substring(0, pattern.indexOf('*'))
						.replace('!', '/') // Replace ! with /
						.replaceAll("\\/+", "/"); // Replace multiple slashes with a single slash

		// Order of first appearance is kept; duplicates differing only in case collapse because of
		// the lower/upper-case mapping.
		return Arrays.asList(filePatterns).stream()
				.map(String::trim)
				.map(String::toLowerCase)
				.map(pattern -> StringUtils.stripPrefix(pattern, "**/")) // Strip a leading **/
				.filter(isAbapFilePattern)
				.map(parseNamespace)
				.map(String::toUpperCase)
				.filter(namespace -> !namespace.isEmpty())
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Returns sorted list of visible projects that are bound to the specified SAP system.
	 *
	 * @param sapSystemId
	 * 		The identifier of the SAP system to get the projects for
	 * @param permissions
	 * 		The permissions to filter projects that are not visible for the current user.
	 * @return A list of project names bound to the supplied SAP system
	 */
	public static List<String> getProjects(String sapSystemId, IndexLayer indexLayer, ServicePermissions permissions)
			throws StorageException {
		List<String> projects = new ArrayList<>();
		for (ProjectInfo project : permissions.getVisibleProjects()) {
			// Projects without an SAP system option, or with an empty id, never match.
			if (getSapSystemId(project, indexLayer).filter(sapSystemId::equals).isPresent()) {
				projects.add(project.getProjectAliasOrId());
			}
		}
		// Sorted by alias or id, as promised to callers.
		Collections.sort(projects);
		return projects;
	}

	private static Optional<String> getSapSystemId(ProjectInfo project, IndexLayer indexLayer) throws StorageException {
		// The option is read per project, so each visible project opens its own option index.
		ProjectOptionIndex optionIndex = (ProjectOptionIndex) indexLayer.openNonHistorizedProjectIndex(ProjectOptionIndex.class, project);
		SAPSystemOption sapSystemOption = (SAPSystemOption) ProjectOptionRegistry.getInstance().getOption("<p>", "sap.system", null,
				SAPSystemOption.class, optionIndex);
		return Optional.ofNullable(sapSystemOption).map(option -> option.sapSystemId)
				.filter(systemId -> !systemId.isEmpty());
	}

	/**
	 * Updates the projects that reference an ABAP system bound to the given sapConnectionIdentifier.
	 *
	 * @param sapConnectionIdentifier
	 * 		The SAP connection which triggers this update.
	 * @param indexLayer
	 * 		The {@link IndexLayer} to schedule the triggers.
	 * @return True iff any trigger has been scheduled.
	 */
	public static boolean updateProjects(String sapConnectionIdentifier, IndexLayer indexLayer) throws StorageException {
		boolean isAnyProjectUpdated = false;
		ProjectIndex projectIndex = (ProjectIndex) indexLayer.openGlobalIndex(ProjectIndex.class);
		for(ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
			for (ConnectorConfiguration connectorConfiguration : projectConfig.getConnectors()) {
				// Only ABAP Git connectors are triggered; plain Git connectors pointing at the
				// same system are not.
				if(!ERepositoryConnector.ABAP_GIT.getReadableName().equals(connectorConfiguration.getType())) {
					continue;
				}
				if(!sapConnectionIdentifier.equals(connectorConfiguration.getOptionValue("SAP connection"))) {
					continue;
				}

				// Schedule the trigger directly
				String triggerName = connectorConfiguration.getIdentifier() + "-" + AbapChangeRetriever.class.getSimpleName();
				// The trigger name is connector identifier plus "-AbapChangeRetriever", so
				// renaming that class changes which trigger is scheduled.
				SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, projectInfo.getId(), triggerName);
				isAnyProjectUpdated = true;
			}
		}
		return isAnyProjectUpdated;
	}

	/**
	 * Schedules the affected triggers of projects whose repository is located at the given location.
	 *
	 * @param repositoryLocation
	 * 		Location of the Git repository that has changed.
	 * @param indexLayer
	 * 		The index layer.
	 */
	@Deprecated
	public static void updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
		// Forward slashes make the path comparable to the stored repository locations.
		String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, null);
		// Repositories may be registered with any of these URI spellings of the same local path,
		// so all are tried.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, null);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, null);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer, null);
	}
}
