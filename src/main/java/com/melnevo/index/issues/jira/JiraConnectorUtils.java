package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.ParseException;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Pure-static class for the Jira connector. **/
public class JiraConnectorUtils {

	/**
	 * Checks if the given account details are sufficient for project synchronization with Jira.
	 */
	public static void validateAccountDetails(String url, String username, String password, List<String> projects,
			List<String> cookies) throws ConnectorValidationException {
		try {
			// One request returns every visible project as key to name, so users may list projects
			// by either form.
			Map<String, String> jiraProjectNamesByJiraKey = JiraClient.getProjectNamesByKey(url, username, password,
					cookies);

			// Runs before the empty check; with an empty map it cannot find duplicates and passes.
			ensureJiraProjectIsNotReferencedTwice(projects, jiraProjectNamesByJiraKey);

			if (jiraProjectNamesByJiraKey.isEmpty()) {
				throw new ConnectorValidationException("Jira returned an empty project list (\"[]\").");
			}

			// A project counts as found if it matches any key or any name; for example "SAMPLE" or
			// "Sample Project" both match the entry SAMPLE -> Sample Project.
			Set<String> missingProjects = CollectionUtils.differenceSet(projects, jiraProjectNamesByJiraKey.keySet(),
					jiraProjectNamesByJiraKey.values());

			if (!missingProjects.isEmpty()) {
				throw new ConnectorValidationException(
						"Some projects couldn't be found in Jira: " + StringUtils.concat(missingProjects, ", "));
			}
		} catch (BugTrackerException e) {
			// Same message-prefix check as in the descriptor; both depend on the wording of the
			// tracker error.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! "
								+ "Specifically, we tried to access rest/api/2/project",
						e);
			}
			throw new ConnectorValidationException(e);
		} catch (ParseException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Jira allows specifying the same Project by key (e.g. "SAMPLE") and by text (e.g. "Sample Project"). Checks that
	 * the user doesn't specify the same project both ways.
	 */
	@VisibleForTesting
	static void ensureJiraProjectIsNotReferencedTwice(Collection<String> projects,
			Map<String, String> jiraProjectNamesByKey) throws ConnectorValidationException {
		// Turning the list into a set means an entry repeated in the same form is not reported,
		// only the key-and-name pair.
		HashSet<String> userSpecifiedProjects = new HashSet<>(projects);
		Set<String> projectSpecifiedMoreThanOnce = userSpecifiedProjects.stream()
				// Project specified by key (e.g. SAMPLE)?
				.filter(project -> jiraProjectNamesByKey.containsKey(project)
						// Key and name must differ
						&& !project.equals(jiraProjectNamesByKey.get(project))
						// Project also specified by name?
						&& userSpecifiedProjects.contains(jiraProjectNamesByKey.get(project)))
				.collect(Collectors.toSet());
		if (!projectSpecifiedMoreThanOnce.isEmpty()) {
			throw new ConnectorValidationException(
					"The following projects were specified both by Jira project key *and* by name. "
							+ "Please remove one of those entries : "
							+ StringUtils.concat(projectSpecifiedMoreThanOnce, ", "));
		}
	}

	/**
	 * @param projectStorageSystem
	 *            The storage system of the project.
	 * @return {@code true} iff the first issue tracker connector of the project has the option "Hide resolved findings
	 *         in issue badges" enabled.
	 */
	public static boolean shouldHideResolveFindingsInBadges(SchemaAwareStorageSystem projectStorageSystem,
			Logger logger) {
		try {
			// The meta index is opened with a null second argument; a missing configuration then
			// returns false below.
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfig = metaIndex.getValue(ProjectConfiguration.class);
			if (projectConfig == null) {
				return false;
			}

			UnmodifiableList<ConnectorConfiguration> connectors = projectConfig.getConnectors();
			// Connector types are compared with readable tracker names, so only connectors whose
			// type equals such a name count as issue trackers.
			Set<String> issueTrackers = new HashSet<>(
					CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));
			// Returns on the first issue tracker connector even if the option is unset there; a
			// missing or non-"true" value parses as false.
			for (ConnectorConfiguration connector : connectors) {
				if (!issueTrackers.contains(connector.getType())) {
					continue;
				}
				// only the first issue tracker connector is considered
				return Boolean.parseBoolean(connector.getOptionValue("Hide resolved findings in issue badges"));
			}
			return false;
		} catch (StorageException e) {
			// Storage errors are logged and treated as the option being off, so badge rendering
			// continues.
			logger.error("Error reading the 'excludeResolvedFindings' option value", e);
			return false;
		}
	}
}
