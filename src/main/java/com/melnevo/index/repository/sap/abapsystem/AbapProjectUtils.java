package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.RepositoryUpdateUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collections of utilities for creating internal SAP ABAP system projects to extract all connection parameters from
 * project configurations.
 */
public class AbapProjectUtils {

	/**
	 * Captures the path segment between "/sap.abap.system/" and the next "/git" as the
	 * configuration ID; the leading ".*" is greedy, so with several "sap.abap.system" segments the
	 * last one wins, and the lazy group stops at the first "/git" after it.
	 */
	private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");

	/**
	 * Schedules the change retrievers of the projects whose ABAP connector reads the Git repository of the SAP
	 * system configuration; returns whether there is such a project.
	 */
	public static boolean updateProjects(String configurationId, IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		return scheduleTriggersOfRepository(
				AbapRepositoryConnectorDescriptor.getConcatenatedUrl(configurationId, optionIndex), indexLayer);
	}

	/**
	 * Schedules the change retrievers of the projects whose connector reads the Git repository at the location;
	 * returns whether there is such a project.
	 */
	public static boolean updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
		return scheduleTriggersOfRepository(UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath()),
				indexLayer);
	}

	private static boolean scheduleTriggersOfRepository(String repositoryUrl, IndexLayer indexLayer)
			throws StorageException {
		// The projects the triggers are scheduled for are handed to the checker before scheduling.
		Set<InternalProjectId> affectedProjects = new HashSet<>();
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryUrl, indexLayer,
				affectedProjects::addAll);
		return !affectedProjects.isEmpty();
	}

	/**
	 * Identifies all ABAP SAP systems connected in the given Melnevo project considering optional global
	 * configurations and returns them.
	 */
	public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject(
			ProjectIndex projectIndex, ExternalCredentialsIndex externalCredentialsIndex, IndexLayer indexLayer,
			String projectId) throws StorageException {
		// Missing or deleting projects yield an empty map rather than an error.
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		if (projectInfo == null || projectInfo.isDeleting()) {
			return CollectionUtils.emptyMap();
		}

		Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();

		ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo.getId(), indexLayer);
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Non-Git connectors, and Git connectors whose URI does not contain the SAP system
			// path, are skipped.
			Optional<String> configurationId = parseSapConfigurationId(connector, externalCredentialsIndex);
			if (!configurationId.isPresent()) {
				continue;
			}

			IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(
					/* caseSensitive= */ false,
					/* includePatterns = */ parseAbapNamespace(
							connector.getOptionValue("Included file names")),
					/* excludePatterns = */ parseAbapNamespace(
							connector.getOptionValue("Excluded file names")));
			// If two connectors resolve to the same configuration ID, the later connector's
			// filters replace the earlier ones.
			configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
		}
		return configurationIdsWithNamespaces;
	}

	/**
	 * Identifies all ABAP SAP systems connected in the given Melnevo project considering optional global
	 * configurations and returns them. Returns a set of configuration ID without their include and exclude filters.
	 */
	public static Set<String> resolveSapConfigurationIdsForProject(ProjectIndex projectIndex,
			ExternalCredentialsIndex externalCredentialsIndex, IndexLayer indexLayer, String projectId)
			throws StorageException {
		return resolveSapConfigurationIdsWithNamespacesForProject(projectIndex, externalCredentialsIndex, indexLayer,
				projectId).keySet();
	}

	private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {

		if (!connectorConfiguration.getType().equals(ERepositoryConnector.GIT.getReadableName())) {
			return Optional.empty();
		}

		String accountIdentifier = connectorConfiguration.getOptionValue("Account");
		// A Git connector whose account has no stored credentials aborts the whole resolution with
		// a server error instead of being skipped.
		Optional<ExternalCredentials> externalCredentials = Optional
				.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
		if (!externalCredentials.isPresent()) {
			throw new InternalServerErrorException("No external credentials " + accountIdentifier + " found.");
		}

		String pathSuffix = connectorConfiguration
				.getOptionValue("Path suffix");
		// The slash keeps the URI and the path suffix from running together, so the pattern can
		// see the "/sap.abap.system/" segment.
		Matcher matcher = CONFIGURATION_ID_PATTERN
				.matcher(StringUtils.ensureEndsWith(externalCredentials.get().uri, "/") + pathSuffix);

		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}

		return Optional.empty();
	}

	@VisibleForTesting
	static List<String> parseAbapNamespace(String filesPattern) {
		if (StringUtils.isEmpty(filesPattern)) {
			return CollectionUtils.emptyList();
		}

		// Patterns may be separated by commas or line breaks; empty pieces from consecutive
		// separators are dropped later by the empty-namespace filter.
		String[] filePatterns = filesPattern.split("[,\\r\\n]");
		// Only non-comment patterns that target ABAP files ("*.abap") or whole subtrees ("**")
		// contribute a namespace.
		final Predicate<String> isAbapFilePattern = (pattern) -> !pattern.startsWith("#")
				&& (pattern.endsWith("*.abap") || pattern.endsWith("**"));
		final Function<String, String> parseNamespace = (pattern) -> pattern.substring(0, pattern.indexOf('*'))
				.replace('!', '/').replaceAll("\\/+", "/");

		return Arrays.asList(filePatterns).stream().map(String::trim).map(String::toLowerCase)
				.map((String filePattern) -> StringUtils.stripPrefix(filePattern, "**/"))
				.filter(isAbapFilePattern)
				.map(parseNamespace).map(String::toUpperCase).filter(namespace -> !namespace.isEmpty()).distinct()
				.collect(Collectors.toList());
	}
}
