package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/** Retrieves branches from Git repositories. */
public class GitBranchRetriever implements IBranchRetriever {

	/** Index of the server options. */
	protected final ServerOptionIndex serverOptionIndex;

	/**
	 * The suffix of the repository URL that the branches shall be retrieved for - either just a name, or a path.
	 */
	private final String repositoryNameOrPathSuffix;

	/**
	 * Constructor
	 *
	 * @param repositoryDescription name or path of the server configuration to connect with
	 */
	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		repositoryNameOrPathSuffix = repositoryDescription;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The base URI from getRepositoryUri is combined with the configured name or path suffix.
		return fetchBranchesAtUri(credentials, connectorConfiguration, GitRepositoryConnector.getRepositoryUri(
				getRepositoryUri(credentials, connectorConfiguration), repositoryNameOrPathSuffix));
	}

	/**
	 * Method to be overwritten in subclasses if requested repository URI shall not be equal to {@link ExternalCredentials#uri}.
	 */
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		return credentials.uri;
	}

	/** Retrieve branch list from the requested repository URI */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri) throws RepositoryException,
			ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);
		// File URIs read refs directly from the local repository, and no credentials or SSH key
		// are used.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		} else {
			return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUri,
					connectorConfiguration.getOptionValue("SSH Private Key ID"));
		}
	}

	/**
	 * Retrieves all branch names from the given local git repository.
	 *
	 * Note: Calling this method could be an expensive operation on large repositories!
	 */
	private static Set<String> getBranchesFromLocalGitRepository(URI uri) throws RepositoryException {

		Set<String> branches = getRefs(uri).stream()
			.map(ref -> {
				String branchName = ref.getName();
				// Origin remote-tracking refs and local heads map to the same plain name, for
				// example "refs/remotes/origin/feature" and "refs/heads/feature" both become
				// "feature", and the set keeps it once. Refs of other remotes keep their full
				// names.
				if (branchName.startsWith("refs/remotes/origin/")) {
					return StringUtils.stripPrefix(branchName, "refs/remotes/origin/");
				} else if (branchName.startsWith("refs/heads/")) {
					return StringUtils.stripPrefix(branchName, "refs/heads/");
				}
				return branchName;
			}).collect(Collectors.toSet());
		// The remote's symbolic "refs/remotes/origin/HEAD" becomes "HEAD" after stripping, and it
		// is not a branch.
		branches.remove("HEAD");
		return branches;
	}

	/**
	 * Returns the refs of all branches of the git repository in the folder referred to by the given URI.
	 *
	 * Note: Calling this method could be an expensive operation on large repositories!
	 */
	private static Collection<Ref> getRefs(URI uri) throws RepositoryException {
		try (Repository repository = GitUtils.getExistingRepository(uri); Git git = new Git(repository)) {
			// ListMode.ALL returns both local and remote-tracking branches.
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves a list of all branch names from a remote git repository for the requested URI
	 */
	private Set<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol,
			ExternalCredentials credentials, URI uri, String sshPrivateKeyId)
			throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(
				serverOptionIndex, protocol, credentials,
				sshPrivateKeyId);
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		return getGitBranches(uri, lsRemoteCommand, credentialsProvider);
	}

	/**
	 * Returns the names of all branches of the git repository at the given Url.
	 *
	 * Note: Calling this method could be an expensive operation on large repositories!
	 */
	public static Set<String> getGitBranches(URI uri, String username, String installationToken)
			throws RepositoryException {
		// No SSH key is passed here. Authentication relies only on the username and token,
		// whatever the URI's protocol.
		return getGitBranches(uri, Git.lsRemoteRepository(),
				GitUtils.createCredentialsProvider(username, installationToken, null));
	}

	/**
	 * Returns the {@link Ref} to be associated with the given branch. If there exists no such branch, the Optional
	 * is empty.
	 *
	 * @param branchName        The branch name for which the {@link Ref} shall be retrieved.
	 * @param uri               The {@link URI} to the repository.
	 * @param credentialsProvider The credentials provider for the git connection.
	 * @return The branch {@link Ref} stored in an {@link Optional}, if there is a branch for the given branch name. If
	 * there is no such branch, the result {@link Optional} will be empty.
	 */
	protected static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		Collection<Ref> allRefs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		List<Ref> filteredRefs = CollectionUtils.filter(allRefs,
				ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/").equals(branchName));
		if (filteredRefs.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(filteredRefs.get(0));
	}

	/**
	 * Returns the names of all branches of the git repository at the given Url.
	 * <p>
	 * Note: Calling this method could be an expensive operation on large repositories!
	 */
	private static Set<String> getGitBranches(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {

		Collection<Ref> refs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		// Names without the "refs/heads/" prefix are returned unchanged.
		return refs.stream().map(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/"))
				.collect(Collectors.toSet());
	}

	private static Collection<Ref> getGitBranchesRefs(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		try {
			return lsRemoteCommand.setHeads(true).setRemote(uri.toString())
					.setCredentialsProvider(credentialsProvider).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}
}
