/*
 * Finds which SAP systems a project draws its ABAP sources from, lists the projects bound to an
 * SAP system id, and schedules change retrieval when an SAP connection or repository changes.
 * resolveSapConfigurationIdsWithNamespacesForProject loads the project configuration and passes
 * each connector to parseSapConfigurationId. An ABAP Git connector names its SAP connection
 * directly. A plain Git connector is matched by parsing its credential URI plus path suffix with
 * CONFIGURATION_ID_PATTERN. The connector's include and exclude file patterns go through
 * parseAbapNamespace to become upper-case namespace prefixes. The two updateProjects variants scan
 * stored configurations or repository locations and hand matching triggers to the scheduler.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.sap.SAPSystemOption;

import jakarta.ws.rs.InternalServerErrorException;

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

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Common static utility methods for ABAP connectors.
 */
public class AbapProjectUtils {

    /* matches path (given by the ABAP System connector):
    ${melnevo home}/sap.abap.system/<sap system name>/git/...
     */
    private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");

    /**
     * Returns a map of all SAP configurations used by the project
     * associated with their corresponding set of include and exclude patterns.
     */
    public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject
            (ProjectIndex projectIndex, ExternalCredentialsIndex externalCredentialsIndex,
             IndexLayer indexLayer, IProjectId projectId) throws StorageException {
        // An unknown project id yields an empty Optional here instead of an exception.
        Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);

        // A project that is being deleted is treated like a missing one, so callers get an empty
        // map and no configuration is read.
        if (projectInfo.isEmpty() || projectInfo.get().isDeleting()) {
            return CollectionUtils.emptyMap();
        }

        Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();
        ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo.get().getInternalId(),
                indexLayer);
        for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
            Optional<String> configurationId = parseSapConfigurationId(connector, externalCredentialsIndex);
            if (configurationId.isEmpty()) {
                continue;
            }
            IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(false,
                    parseAbapNamespace(connector.getOptionValue("Included file names")),
                    parseAbapNamespace(connector.getOptionValue("Excluded file names")));
            // If two connectors resolve to the same configuration id, the later connector's
            // patterns replace the earlier ones, because this is a plain map put.
            configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
        }

        return configurationIdsWithNamespaces;
    }

    /**
     * Returns a set of all SAP configuration ids used by the project.
     */
    public static Set<String> resolveSapConfigurationIdsForProject
            (ProjectIndex projectIndex, ExternalCredentialsIndex externalCredentialsIndex,
             IndexLayer indexLayer, IProjectId projectId) throws StorageException {
        // The result is the key set of the freshly built map, so it carries the same rules: empty
        // for missing or deleting projects, one entry per distinct configuration id.
        return resolveSapConfigurationIdsWithNamespacesForProject(projectIndex, externalCredentialsIndex, indexLayer,
                projectId).keySet();
    }

    /**
     * Reports whether the given Git connector is managed by an SAP Abap System connector and parses its ABAP-Config-ID.
     */
    private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration,
                                                            ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
        // Connector types are compared by their readable names, the same strings that
        // AbapRepositoryConnectorDescriptor.getName returns.
        if (connectorConfiguration.getType().equals(ERepositoryConnector.ABAP_GIT.getReadableName())) {
            return Optional.of(connectorConfiguration.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME));
        } else if (connectorConfiguration.getType().equals(ERepositoryConnector.GIT.getReadableName())) {
            String accountIdentifier = connectorConfiguration.getOptionValue("Account");
            // A Git connector whose account cannot be resolved aborts the whole resolution with a
            // server error rather than being skipped.
            Optional<ExternalCredentials> externalCredentials = Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
            if (externalCredentials.isEmpty()) {
                throw new InternalServerErrorException("No external credentials " + accountIdentifier + " found.");
            }
            String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
            String uri = UniformPathUtils.normalizeAllSeparators(
                    StringUtils.ensureEndsWith(externalCredentials.get().uri, "/") + pathSuffix);
            // For a URI of "/w/sap.abap.system/PRD/git/repo", the lazy group stops at the first
            // "/git" and yields "PRD". This undoes the path built by
            // AbapRepositoryConnectorDescriptor.getConcatenatedUrl.
            Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(uri);
            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }
        }
        // Connectors of any other type, and Git connectors whose URI does not contain the SAP
        // export layout, contribute no configuration id.
        return Optional.empty();
    }

    /**
     * Parses an ABAP file name pattern to extract corresponding namespaces.
     */
    @VisibleForTesting
    static List<String> parseAbapNamespace(String filesPattern) {
        // Null or empty input yields an empty list, so connectors without include or exclude
        // options still produce a valid pattern support.
        if (StringUtils.isEmpty(filesPattern)) {
            return CollectionUtils.emptyList();
        }

        // Patterns may be separated by commas or by line breaks. Any of these characters splits,
        // so "a,b\nc" gives three entries.
        String[] filePatterns = filesPattern.split("[,\\r\\n]");

        // Lines starting with "#" are skipped. Only patterns that end in "*.abap" or "**" are
        // kept, which guarantees that every kept pattern contains a '*'. The later indexOf('*') is
        // therefore never -1.
        Predicate<String> isAbapFilePattern = pattern -> !pattern.startsWith("#")
                && (pattern.endsWith("*.abap") || pattern.endsWith("**"));

        Function<String, String> parseNamespace = pattern -> pattern.substring(0, pattern.indexOf('*'))
                .replace('!', '/')
                .replaceAll("\\/+", "/");  //replace all duplicated slashes

        // Lower-casing comes before the filter so that "*.ABAP" also matches the "*.abap" suffix.
        // A pattern like "*.abap" gives an empty prefix and is dropped. distinct removes
        // duplicates that differ only in case or slashes.
        return Arrays.asList(filePatterns).stream()
                .map(String::trim)
                .map(String::toLowerCase)
                .map(pattern -> StringUtils.stripPrefix(pattern, "**/"))
                .filter(isAbapFilePattern)
                .map(parseNamespace)
                .map(String::toUpperCase)
                .filter(namespace -> !namespace.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns all project ids which are exporting into the given {@code sapSystemId}.
     */
    public static List<PublicProjectId> getProjects(String sapSystemId, IndexLayer indexLayer,
                                                    ServicePermissions permissions) throws StorageException {
        // Only projects visible through the given permissions are considered, so the result
        // depends on the caller's rights.
        List<PublicProjectId> projects = new ArrayList<>();
        for (ProjectInfo project : permissions.getVisibleProjects()) {
            // Projects without a stored SAP system option, or with an empty id, are skipped. Ids
            // are compared case-sensitively.
            getSapSystemId(project, indexLayer)
                    .filter(sapSystemId::equals)
                    .ifPresent(ignored -> projects.add(project.getPrimaryPublicId()));
        }

        // Sorting gives the returned ids a stable order regardless of the order of the visible
        // projects.
        Collections.sort(projects);
        return projects;
    }

    /**
     * Gets the SAP system id stored in the respective option index of the given project.
     */
    private static Optional<String> getSapSystemId(ProjectInfo project, IndexLayer indexLayer)
            throws StorageException {
        // The option is read from the project's non-historized option index, so the current value
        // is used.
        ProjectOptionIndex optionIndex = indexLayer.openNonHistorizedProjectIndex(
                ProjectOptionIndex.class, project);
        SAPSystemOption sapSystemOption = ProjectOptionRegistry.getInstance().
                getOption("<p>", "sap.system", null,
                        SAPSystemOption.class, optionIndex);

        // A missing option and an empty system id both map to an empty Optional, so callers need
        // to check only one case.
        return Optional.ofNullable(sapSystemOption)
                .map(option -> option.sapSystemId)
                .filter(systemId -> !systemId.isEmpty());
    }

    /**
     * Triggers updates for all projects which use {@code sapConnectionIdentifier}.
     *
     * @param sapConnectionIdentifier Connection Identifier of the SAP Abap System to be updated
     */
    public static boolean updateProjects(String sapConnectionIdentifier, IndexLayer indexLayer)
            throws StorageException {
        // The result is true as soon as one trigger is scheduled. A project with two matching
        // connectors gets two triggers.
        boolean isAnyProjectUpdated = false;
        // All projects are scanned here, not just those visible to a user.
        ProjectIndex projectIndex = (ProjectIndex) indexLayer.openGlobalIndex(ProjectIndex.class);
        for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
            ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
            for (ConnectorConfiguration connectorConfiguration : projectConfig.getConnectors()) {
                if (!ERepositoryConnector.ABAP_GIT.getReadableName()
                        .equals(connectorConfiguration.getType())) {
                    continue;
                }
                // equals is called on the argument, so sapConnectionIdentifier must not be null.
                if (!sapConnectionIdentifier.equals(connectorConfiguration.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME))) {
                    continue;
                }
                // The trigger name combines the connector identifier with the change retriever's
                // simple class name. This is the name the scheduler is asked to start externally.
                String triggerName = connectorConfiguration.getIdentifier() + "-" +
                        AbapChangeRetriever.class.getSimpleName();
                SchedulerCommunicator
                        .scheduleExternallyStartedTrigger(indexLayer, projectInfo.getInternalId(), triggerName);
                isAnyProjectUpdated = true;
            }
        }
        return isAnyProjectUpdated;
    }

    /**
     * Schedules the triggers affected by a change of the given repository, trying the plain path as well as
     * several {@code file:} URL forms of it.
     *
     * @param repositoryLocation Remote location or local path of the changed repository.
     */
    @Deprecated
    public static void updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
        // Separators are normalized first so that all four spellings below share one path form.
        String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, null);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, null);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, null);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer, null);
    }

}
