/*
 * Lists the branch names of a git repository, choosing between reading a local repository and
 * querying a remote one. fetchBranches builds the target URI from the base URI returned by
 * getRepositoryUri plus the stored repository name or submodule path suffix, then
 * fetchBranchesAtUri picks a path by protocol. File URIs are opened from disk and list local and
 * remote-tracking branches. All other protocols run an ls-remote with a credentials provider built
 * from the server options. The static getGitBranches and getRefForGitBranch reuse the same
 * ls-remote steps.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IBranchRetriever;

import java.io.File;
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

/**
 * Retrieval of git branches.
 */
public class GitBranchRetriever implements IBranchRetriever {

	/** Server options used to build the credentials provider. */
	protected final ServerOptionIndex serverOptionIndex;
	/** Repository name or suffix for submodule */
	private final String repositoryNameOrPathSuffix;

	/** Constructor. */
	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		this.repositoryNameOrPathSuffix = repositoryDescription;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The base URI comes from getRepositoryUri, which subclasses may override; the stored name
		// or suffix is then combined with it.
		return fetchBranchesAtUri(credentials, connectorConfiguration,
				GitRepositoryConnector.getRepositoryUri(
						getRepositoryUri(credentials, connectorConfiguration), repositoryNameOrPathSuffix));
	}

	/** Returns the repository URI. */
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// By default the base is taken straight from the credentials, and the project-existence
		// flag and username are ignored.
		return credentials.uri;
	}

	/** Fetches the branches from the supplied URI. */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);
		// File URIs need no credentials, so the repository is read directly from disk.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		}

		// The value of the "SSH Private Key ID" connector option is handed on to building the
		// credentials provider, whatever the protocol.
		return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUri,
				connectorConfiguration.getOptionValue("SSH Private Key ID"));
	}

	/**
	 * Returns the set of all branches in the given repository directory.
	 */
	private static Set<String> getBranchesFromLocalGitRepository(URI uri) throws RepositoryException {
		// Both branch forms collapse to one name, for example "refs/remotes/origin/main" and
		// "refs/heads/main" both become "main" and give a single set entry; refs of other remotes
		// keep their full name.
		Set<String> branches = getRefs(uri).stream().map(ref -> {
			String branchName = ref.getName();
			if (branchName.startsWith("refs/remotes/origin/")) {
				return StringUtils.stripPrefix(branchName, "refs/remotes/origin/");
			} else if (branchName.startsWith("refs/heads/")) {
				return StringUtils.stripPrefix(branchName, "refs/heads/");
			}
			return branchName;
		}).collect(Collectors.toSet());

		// A remote-tracking "refs/remotes/origin/HEAD" would become "HEAD" after stripping, so it
		// is dropped to keep only real branches.
		branches.remove("HEAD");
		return branches;
	}

	private static Collection<Ref> getRefs(URI uri) throws RepositoryException {
		// The repository and Git handle are closed by try-with-resources once the ref list has
		// been fetched.
		try (Repository repository = GitUtils.getExistingLocalRepository(new File(uri));
			 Git git = new Git(repository)) {
			// ListMode.ALL returns remote-tracking branches as well as local heads.
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the set of all branches in the given remote repository. */
	private Set<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol, ExternalCredentials credentials,
			URI uri, String sshPrivateKeyId) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		// The provider depends on the protocol and on the optional SSH key id.
		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(
				serverOptionIndex, protocol, credentials, sshPrivateKeyId);
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		// The provider is passed again because getGitBranchesRefs sets it on the command before
		// running it.
		return getGitBranches(uri, lsRemoteCommand, credentialsProvider);
	}

	/** Returns the set of branches in the remote repository, using the given installation token. */
	public static Set<String> getGitBranches(URI uri, String username, String installationToken)
			throws RepositoryException {
		return getGitBranches(uri, Git.lsRemoteRepository(),
				GitUtils.createCredentialsProvider(username, installationToken, null));
	}

	/** Returns the {@link Ref} for the branch in the remote repository. */
	protected static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		Collection<Ref> allRefs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);

		// A ref matches when its name minus "refs/heads/" equals the requested name, so "main"
		// matches "refs/heads/main".
		List<Ref> filteredRefs = CollectionUtils.filter(allRefs,
				ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/").equals(branchName));
		if (filteredRefs.isEmpty()) {
			return Optional.empty();
		}

		// Only the first match is returned.
		return Optional.of(filteredRefs.get(0));
	}

	/** Returns the set of all branches in the remote repository. */
	private static Set<String> getGitBranches(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		Collection<Ref> refs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		// setHeads(true) limits the refs to branch heads, so stripping the prefix gives plain
		// names, for example "refs/heads/feature/x" becomes "feature/x".
		return refs.stream().map(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/"))
				.collect(Collectors.toSet());
	}

	private static Collection<Ref> getGitBranchesRefs(URI uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		try {
			// Tags are excluded, and the remote is set from the URI string with the given
			// credentials.
			return lsRemoteCommand.setHeads(true).setRemote(uri.toString())
					.setCredentialsProvider(credentialsProvider).call();
		} catch (GitAPIException e) {
			// Git failures are rethrown as RepositoryException, the only checked exception callers
			// see.
			throw new RepositoryException(e);
		}
	}
}
