/*
 * Works out which GitHub App installation covers a repository, then uses it to get installation
 * tokens, API clients and clone URLs. The instance methods share state that is set lazily.
 * ensureInitialized splits the repository name, looks up the installation and its app id in
 * GitHubInstallationIndex, loads that app's configuration and builds a GithubMachineManClient,
 * once per helper. Static helpers fill the index by listing every installation of one or all
 * configured apps, and they retry lookups after such a synchronisation. Errors go through a
 * caller-supplied exception factory, so each caller picks its own exception type.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;

public class GitHubClientHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Expected in the form "owner/repository"; splitRepositoryName rejects a name without a slash.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * Used as part of the index key for the owner and to load the app configuration.
	 */
	@StepParameter("github-url")
	private String gitHubServerUrl;

	/** Index to retrieve app and installation IDs. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	/**
	 * This field, machineManClient and installationId are set only by ensureInitialized, and the
	 * instance methods read them after it returns.
	 */
	private GitHubApplicationDescription applicationDescription;

	private GithubMachineManClient machineManClient;

	private long installationId;

	/**
	 * Leaves repositoryName, gitHubServerUrl and installationIndex unset. All three must be filled
	 * before any instance method runs, because ensureInitialized reads them.
	 */
	public GitHubClientHelper() {
	}

	/**
	 * Set last in ensureInitialized, so a call that throws part-way leaves it false and the next
	 * call repeats every lookup.
	 */
	private boolean initialized = false;

	public GitHubClientHelper(String gitHubServerUrl, String repositoryName,
							  GitHubInstallationIndex installationIndex) {
		this.gitHubServerUrl = gitHubServerUrl;
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
	}

	/**
	 * Asks the machine-man client for a token of the resolved installation on every call. The
	 * index arguments matter only until the first initialization succeeds.
	 */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
															 AccessTokenIndex accessTokenIndex,
															 Function<String, X> exceptionFactory) throws X, StorageException,
			ServiceCallException {

		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		return machineManClient.getInstallationToken(installationId);
	}

	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
														 AccessTokenIndex accessTokenIndex,
														 Function<String, X> exceptionFactory) throws X, StorageException {
		if (initialized) {
			return;
		}

		// Only the owner part is needed to find the installation; for example, "acme/tools" looks
		// up "acme".
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();
		// A missing owner entry becomes the caller's exception type, with a message that names the
		// owner.
		installationId = installationIndex.getInstallationForOrganization(gitHubServerUrl, organizationOrUser)
				.orElseThrow(() -> exceptionFactory
						.apply("No installation found for organization or user " + organizationOrUser));

		// The app id is read from the installation-to-app entry and turned into a string, because
		// the app configuration is loaded by a string id.
		String appId = "" + installationIndex.getAppIdForInstallation(installationId).getAsLong();

		applicationDescription = GitHubUtils.loadConfiguredApplication(appId, gitHubServerUrl, optionIndex,
				exceptionFactory);
		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		initialized = true;
	}

	/**
	 * Split a repository name of the form "group/repository" into its components.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
																				 Function<String, X> exceptionFactory) throws X {
		// A limit of 2 keeps any further slashes in the repository part: "a/b/c" gives ("a",
		// "b/c"), while "a" or an empty string gives one part and fails.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory
					.apply("Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	public <X extends Exception> ExtendedGitHubClient createGitHubClient(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// The client is built from the app's server URL first; the installation token is attached
		// afterwards.
		ExtendedGitHubClient client = createGitHubClient(applicationDescription, exceptionFactory);
		client.setOAuth2Token(getInstallationToken(optionIndex, accessTokenIndex, exceptionFactory));
		return client;
	}

	public static <X extends Exception> ExtendedGitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription, Function<String, X> exceptionFactory) throws X {
		if (applicationDescription.isPublicGitHub()) {
			return new ExtendedGitHubClient();
		}
		try {
			URL url = new URL(applicationDescription.serverUrl);
			return new ExtendedGitHubClient(url.getHost(), url.getPort(), url.getProtocol());
		} catch (MalformedURLException e) {
			throw exceptionFactory
					.apply("Invalid GitHub url " + applicationDescription.serverUrl + ": " + e.getMessage());
		}
	}

	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// Only the repository part is matched against the repositories the installation can
		// access.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();
		try {
			InstallationRepository repository = machineManClient.getInstallationRepositories(installationId)
					.getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory.apply("Repository " + repositoryName
							+ " not found. This either does not exist or the installation is not allowed to access the repository."));
			// The clone URL reported for the repository becomes a URI; a syntax error goes through
			// the exception factory.
			return UrlUtils.convertUriFromUrl(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}

	public static Long findInstallationForOrganizationOrUser(
			String organizationOrUser, GithubMachineManClient client,
			GitHubInstallationIndex installationIndex) throws StorageException, ServiceCallException {
		// The key uses the client's application server URL rather than any helper field, so this
		// static path needs no initialized helper.
		OptionalLong installationId = installationIndex
				.getInstallationForOrganization(client.getApplicationDescriptionServerUrl(), organizationOrUser);

		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		// On a miss, the index is refreshed from all installations of this client's app and the
		// lookup is repeated once. A null result, not an empty optional, means the owner is still
		// missing.
		performFullSynchronisationWithClient(installationIndex, client);

		installationId = installationIndex.getInstallationForOrganization(client.getApplicationDescriptionServerUrl(),
				organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}
		return null;
	}

	/**
	 * Performs a synchronisation of the {@link GitHubInstallationIndex} with the installations of all configured
	 * GitHub apps. Apps whose synchronisation fails are logged and skipped.
	 */
	public static void performFullInstallationIndexSynchronisation(ServerOptionIndex optionIndex,
																   GitHubInstallationIndex installationIndex, AccessTokenIndex tokenIndex)
			throws StorageException {
		List<GitHubApplicationDescription> applicationDescriptions = GitHubUtils
				.loadAllConfiguredApplications(optionIndex);
		int failedSynchronisations = 0;
		// Each configured app gets its own client. A failing app is counted and logged, and the
		// loop goes on, so one broken app does not stop the others from being stored.
		for (GitHubApplicationDescription description : applicationDescriptions) {
			try {
				performFullSynchronisationWithClient(installationIndex,
						new GithubMachineManClient(description, tokenIndex));
			} catch (ServiceCallException | StorageException e) {
				failedSynchronisations++;

				LOGGER.warn("Synchronisation of GitHub installation index failed for installed GitHub app "
						+ description.urlName + "(" + description.appId + ", " + description.serverUrl
						+ "). Continuing with next app.");
			}
		}
		// This is only logged; the method still returns normally.
		if (failedSynchronisations == applicationDescriptions.size()) {
			LOGGER.error("Synchronisation of GitHub installation index failed for all installed GitHub apps.");
		}
	}

	public static void performFullSynchronisationWithClient(GitHubInstallationIndex installationIndex,
															GithubMachineManClient client) throws ServiceCallException, StorageException {
		List<Installation> allInstallations = client.getAllInstallations();

		// Two mappings are built from the same list. For example, installation 7 of app 3 on
		// account "acme" yields "o2i:<url>#acme" mapped to 7 and "i2a:7" mapped to 3.
		PairList<String, Long> accountNameToInstallationId = allInstallations.stream()
				.map(installation -> Pair.createPair(GitHubInstallationIndex.createOrganisationKey(
						client.getApplicationDescriptionServerUrl(), installation.getAccountName()),
						installation.getId()))
				.collect(PairList.toPairList());
		PairList<String, Long> installationIdToAppId = allInstallations.stream()
				.map(installation -> Pair.createPair(GitHubInstallationIndex.createInstallationKey(installation.getId()),
						installation.getAppId()))
				.collect(PairList.toPairList());

		// Entries are written and overwrite matching keys; this path removes nothing from the
		// index.
		installationIndex.addInstallations(accountNameToInstallationId, installationIdToAppId);
	}

	/**
	 * Finds the app ID associated with the given organization or user on the given GitHub server url. For this to work,
	 * the app has to have been previously installed on the organization or user and this app has to be configured on
	 * the connection through its key. The app id is not guaranteed to be found.
	 * <p>
	 * If no installations have been synchronized into the given installation index, this will be done. If still no
	 * installation is found, this will return {@link OptionalLong#empty()}.
	 */
	public static OptionalLong getAppIdFromOrganisationOrUser(String organizationOrUser, String gitHubUrl,
															  GitHubInstallationIndex installationIndex,
			ServerOptionIndex optionIndex, AccessTokenIndex tokenIndex) {
		try {
			// A full synchronisation runs only when the index holds no organization entries at
			// all. An unknown owner in a non-empty index just gives an empty result.
			if (installationIndex.listInstalledOrganizationsOrUsers().isEmpty()) {
				performFullInstallationIndexSynchronisation(optionIndex, installationIndex, tokenIndex);
			}
			return installationIndex.getAppIdForOrganization(gitHubUrl, organizationOrUser);
		} catch (StorageException e) {
			// Storage failures, including those during synchronisation, are reported as an empty
			// result instead of being thrown.
			return OptionalLong.empty();
		}
	}

	public String getRepositoryName() {
		return repositoryName;
	}
}
