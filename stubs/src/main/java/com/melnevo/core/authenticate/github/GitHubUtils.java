// Stand-in for the host engine's com.melnevo.core.authenticate.github.GitHubUtils (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for GitHub: the configured GitHub apps and clients of the GitHub API. */
public class GitHubUtils {

	/** A repository URL: host part, owner and repository name (optionally ending in .git). */
	private static final Pattern REPOSITORY_URL_PATTERN = Pattern.compile("^(https?://[^/]+/)([^/]+)/([^/]+?)(\\.git)?/?$");

	/** Returns all configured GitHub apps (ordered by their option ids). */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		Map<String, IOption> options = new TreeMap<>(ServerOptionRegistry.getInstance()
				.getServerMultiOptionAll(GitHubApplicationDescription.OPTION_NAME, optionIndex));
		List<GitHubApplicationDescription> applications = new ArrayList<>();
		for (IOption option : options.values()) {
			applications.add((GitHubApplicationDescription) option);
		}
		return applications;
	}

	/** Returns the configured GitHub app (the first one, if several are configured). */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		List<GitHubApplicationDescription> applications = loadAllConfiguredApplications(optionIndex);
		if (applications.isEmpty()) {
			throw exceptionFactory.apply("No GitHub app is configured on this server.");
		}
		return applications.get(0);
	}

	/** Returns the configured GitHub app of the id on the GitHub server of the URL. */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(String appId,
			String serverUrl, ServerOptionIndex optionIndex, Function<String, X> exceptionFactory)
			throws X, StorageException {
		for (GitHubApplicationDescription application : loadAllConfiguredApplications(optionIndex)) {
			if (appId.equals(application.appId) && normalizeUrl(serverUrl).equals(normalizeUrl(application.serverUrl))) {
				return application;
			}
		}
		throw exceptionFactory.apply("GitHub app " + appId + " for " + serverUrl + " is not configured on this server.");
	}

	private static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		return StringUtils.stripSuffix(url.trim(), "/").toLowerCase();
	}

	/** Returns owner and name of the repository of a URL like https://github.com/owner/repository. */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		Matcher matcher = REPOSITORY_URL_PATTERN.matcher(url.trim());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(Pair.createPair(matcher.group(2), matcher.group(3)));
	}

	/** Creates a client of the public GitHub API that authenticates with user name and password (or token). */
	public static GitHubClient createClient(String username, String password) {
		return createClient(username, password, "https://github.com/");
	}

	/**
	 * Creates a client of the GitHub API that authenticates with user name and password (or token); the host URL
	 * (e.g. https://github.com/) selects public GitHub or a GitHub Enterprise server.
	 */
	public static GitHubClient createClient(String username, String password, String hostUrl) {
		GitHubClient client;
		URI uri = URI.create(hostUrl.trim());
		if (uri.getHost() == null || "github.com".equalsIgnoreCase(uri.getHost())) {
			client = new GitHubClient();
		} else {
			client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
		}
		client.setCredentials(username, password);
		return client;
	}
}
