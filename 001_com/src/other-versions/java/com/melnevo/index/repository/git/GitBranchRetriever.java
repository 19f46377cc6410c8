/*
 * Lists the branch names of a Git repository, either by opening a local repository or by querying
 * a remote one. fetchBranches joins the credentials' URI with the stored name or path suffix, then
 * fetchBranchesAtUri chooses the path by protocol. A file URI lists all local and remote-tracking
 * branches; any other protocol runs ls-remote restricted to heads with a credentials provider.
 * Both paths strip the ref prefixes, so callers get plain names such as "main". The static
 * getGitBranches and getRefForGitBranch let callers look up remote branches with a username and
 * token, or a single branch, without an instance. GitAPIException from JGit is always rethrown
 * wrapped in RepositoryException.
 */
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
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/** Retrieves branches from a Git repository. */
public class GitBranchRetriever implements IBranchRetriever {

	/**
	 * Only remote-tracking refs of the remote named origin are shortened, so
	 * "refs/remotes/origin/dev" becomes "dev", while refs of any other remote keep their full
	 * name.
	 */
	private static final String REFERENCE_REMOTES_PREFIX = "refs/remotes/origin/";
	private static final String REFERENCE_HEADS_PREFIX = "refs/heads/";

	protected final ServerOptionIndex serverOptionIndex;

	/**
	 * Joined onto the base URI by GitRepositoryConnector.getRepositoryUri on every fetchBranches
	 * call; it holds the constructor's repositoryDescription argument.
	 */
	private final String repositoryNameOrPathSuffix;

	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		this.repositoryNameOrPathSuffix = repositoryDescription;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// projectExists and username are not used here; subclasses can change the base location by
		// overriding getRepositoryUri.
		return fetchBranchesAtUri(credentials, connectorConfiguration,
				GitRepositoryConnector.getRepositoryUri(getRepositoryUri(credentials, connectorConfiguration),
						repositoryNameOrPathSuffix));
	}

	/**
	 * Returns the repository location URI based on credentials and the connector configuration.
	 */
	protected String getRepositoryUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Default base location is the URI stored in the credentials; the connector configuration
		// is ignored unless a subclass overrides this.
		return credentials.uri;
	}

	/**
	 * Fetches branches from a given {@link URI}, either from a local repository or from a remote one.
	 */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);
		// Only the FILE protocol is read locally; every other protocol value takes the remote path
		// and needs credentials.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		}
		// The "SSH Private Key ID" option is used only on the remote path, where it goes into
		// building the credentials provider.
		return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUri,
				connectorConfiguration.getOptionValue("SSH Private Key ID"));
	}

	private static Set<String> getBranchesFromLocalGitRepository(URI uri) throws RepositoryException {
		// Collecting into a set merges a local branch with its origin counterpart:
		// "refs/heads/main" and "refs/remotes/origin/main" both map to one "main".
		Set<String> branches = getRefs(uri)
				.stream()
				.map(ref -> {
					String branchName = ref.getName();
					if (branchName.startsWith(REFERENCE_REMOTES_PREFIX)) {
						return StringUtils.stripPrefix(
								branchName, REFERENCE_REMOTES_PREFIX);
					} else if (branchName.startsWith(REFERENCE_HEADS_PREFIX)) {
						return StringUtils.stripPrefix(
								branchName, REFERENCE_HEADS_PREFIX);
					}

					// Refs matching neither prefix keep their full name.
					return branchName;
				})
				.collect(Collectors.toSet());
		// A remote-tracking "refs/remotes/origin/HEAD" ref strips to "HEAD"; removing it keeps
		// that pointer out of the branch list.
		branches.remove("HEAD");
		return branches;
	}

	private static Collection<Ref> getRefs(URI uri) throws RepositoryException {
		// try-with-resources closes both the Git wrapper and the repository; the ref collection is
		// already built when they close.
		try (Repository repository = GitUtils.getExistingRepository(uri); Git git = new Git(repository)) {
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	private Set<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol, ExternalCredentials credentials,
			URI uri, String sshPrivateKeyId) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		// The provider depends on the protocol, the stored credentials and the SSH key ID, and it
		// is also handed to getGitBranches for the ls-remote call.
		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(
				serverOptionIndex, protocol, credentials, sshPrivateKeyId);
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		return getGitBranches(uri, lsRemoteCommand, credentialsProvider);
	}

	/** Returns the branches that exist in a remote git repository */
	public static Set<String> getGitBranches(URI uri, String username, String installationToken)
			throws RepositoryException {
		// Uses a fresh ls-remote command with a provider built from the username and token; its
		// remote URI and provider are set later in getGitBranchesRefs.
		return getGitBranches(uri, Git.lsRemoteRepository(),
				GitUtils.createCredentialsProvider(username, installationToken, null));
	}

	/**
	 * Returns the reference of the given branch in a remote git repository, or an empty optional if there is none.
	 */
	protected static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		Collection<Ref> allRefs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		// Matches on the name without "refs/heads/", so branchName must be the plain branch name;
		// the first matching ref is returned.
		List<Ref> filteredRefs = CollectionUtils.filter(allRefs,
				(ref) -> StringUtils.stripPrefix(ref.getName(), REFERENCE_HEADS_PREFIX)
						.equals(branchName));
		if (filteredRefs.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(filteredRefs.get(0));
	}

	private static Set<String> getGitBranches(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		Collection<Ref> refs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		// A set is returned, so the order of the refs from the remote is not kept.
		return refs.stream()
				.map(ref -> StringUtils.stripPrefix(ref.getName(), REFERENCE_HEADS_PREFIX))
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the branch references that exist in a remote git repository
	 */
	private static Collection<Ref> getGitBranchesRefs(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		try {
			// setHeads(true) limits the listing to branch heads, which leaves out tags; the remote
			// URI and provider are set on the command on every call.
			return lsRemoteCommand
					.setHeads(true)
					.setRemote(uri.toString())
					.setCredentialsProvider(credentialsProvider)
					.call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

}
