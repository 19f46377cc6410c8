package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.OptionalLong;
import java.util.function.Function;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Class for creating preconfigured GitHub clients to the correct server part of the application. And for getting an
 * access token for the repository.
 */
public class GitHubClientHelper {
	/**
	 * The repository name, including the user/organization. (first parameter set through in connector step, must stay
	 * for backwards compatibility).
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * Read-only global index that maps an organization or user name to its GitHub App installation
	 * id.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	/**
	 * These three fields are only set by ensureInitialized and must not be read before it has run.
	 */
	private GitHubApplicationDescription applicationDescription;
	private GithubMachineManClient machineManClient;
	private long installationId;

	/**
	 * No-argument constructor for step parameter injection, which fills repositoryName and
	 * installationIndex afterwards.
	 */
	@SuppressWarnings("unused")
	public GitHubClientHelper() {
	}

	/**
	 * Set only after all three lazy fields were assigned, so a failed initialization is retried on
	 * the next call.
	 */
	private boolean initialized;

	public GitHubClientHelper(String repositoryName, GitHubInstallationIndex installationIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
	}

	/**
	 * Get (or create if not present) an access token for the current repository.
	 */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
															 AccessTokenIndex accessTokenIndex,
															 Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);

		return machineManClient.getInstallationToken(installationId);
	}

	/**
	 * Lazily resolves the application, client and installation id once per instance. Any failure
	 * throws before the initialized flag is set, so nothing partial is kept as valid.
	 */
	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		if (initialized) {
			return;
		}
		applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, exceptionFactory);

		// Only the organization or user part selects the installation, e.g. "acme/tools" looks up
		// "acme". A name without a slash fails here through the exception factory.
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();
		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		// Only the local index is consulted here; unlike findInstallationForOrganizationOrUser, no
		// API fetch is made on a miss.
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser)
				.orElseThrow(() -> exceptionFactory
						.apply("No installation found for organization or user " + organizationOrUser));

		initialized = true;
	}

	/**
	 * Splits the repository name into organization or user, and repository name.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName, Function<String, X> exceptionFactory) throws X {
		// The limit of 2 keeps everything after the first slash as the repository name, so
		// "org/a/b" gives "org" and "a/b". An empty name gives one part and is rejected.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory.apply("Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}

		return Pair.createPair(parts[0], parts[1]);
	}

	/**
	 * Create a {@link ExtendedGitHubClient} which is configured correctly, depending on whether public GitHub is used or an
	 * enterprise GitHub instance. And for creating one, fetches and sets an oAuth2 access token.
	 */
	public <X extends Exception> ExtendedGitHubClient createGitHubClient(ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		// The installation token is requested on every call, so a new client always receives a
		// current token.
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);

		ExtendedGitHubClient gitHubClient = createGitHubClient(applicationDescription, exceptionFactory);
		gitHubClient.setOAuth2Token(getInstallationToken(optionIndex,
				accessTokenIndex,
				exceptionFactory));
		return gitHubClient;
	}

	/**
	 * Create a {@link ExtendedGitHubClient} which is configured correctly, depending on whether public GitHub is used or an
	 * enterprise GitHub instance.
	 */
	public static <X extends Exception> ExtendedGitHubClient createGitHubClient(GitHubApplicationDescription applicationDescription, Function<String, X> exceptionFactory) throws X {
		// Public GitHub uses the client's default host. Otherwise host, port and protocol come
		// from the configured server URL, and the port is -1 when the URL omits it.
		if (applicationDescription.isPublicGitHub()) {
			return new ExtendedGitHubClient();
		}

		try {
			URL url = new URL(applicationDescription.serverUrl);
			return new ExtendedGitHubClient(url.getHost(), url.getPort(), url.getProtocol());
		}
		catch (MalformedURLException e) {
			throw exceptionFactory.apply("Invalid GitHub url " + applicationDescription.serverUrl + ": " + e.getMessage());
		}
	}

	/**
	 * Get a repository URL from the GitHub API, so it includes the correct enterprise URL.
	 */
	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// Only the part after the slash is searched among the installation's repositories, because
		// the installation is already bound to the organization.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();

		try {
			// The clone URL reported by the API is used, so enterprise hosts end up in the URI
			// without being built locally.
			return UrlUtils.convertUriFromUrl(machineManClient.getInstallationRepositories(installationId).getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory
							.apply("Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository.")).getCloneUrl());
		}
		catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}

	/**
	 * Finds an installation for the organization or user. If not found in the installation index, the installations
	 * from the GitHub API are fetched and added to the installation index. If the installation is still not found,
	 * <code>null</code> is returned.
	 */
	public static Long findInstallationForOrganizationOrUser(String organizationOrUser, GithubMachineManClient client, GitHubInstallationIndex installationIndex) throws StorageException, ServiceCallException {
		// A local hit avoids an API call. On a miss all installations are fetched and added to the
		// index, then the lookup is repeated once.
		OptionalLong installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		installationIndex.addInstallations(client.getAllInstallations().stream()
				.map(installation -> Pair.createPair(installation.getAccountName(),
						installation.getId()))
				.collect(PairList.toPairList()));
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		// Returns null rather than throwing, so callers must check for null.
		return null;
	}

	/**
	 * Get the repository name, including the organization/user prefix.
	 */
	public String getRepositoryName() {
		return this.repositoryName;
	}
}
