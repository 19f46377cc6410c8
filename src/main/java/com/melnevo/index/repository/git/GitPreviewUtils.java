/*
 * Lists every file path at the tip of a configured branch of a remote Git repository. The
 * credentials-based entry point first resolves the protocol from the URL, then builds a
 * credentials provider: none for the plain git protocol, otherwise the username and password plus
 * an optional private key read from server options. The provider-based overload picks a local
 * clone directory from server options, obtains a local repository there through
 * GitUtils.cloneAndSetUpRepository, and walks the branch's commit tree. Storage failures are
 * rethrown as RepositoryException, and an unrecognized protocol becomes a
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Utility class to retrieve the files of remote Git repositories.
 */
public class GitPreviewUtils {

	/**
	 * Throws instead of returning empty, so an unsupported URL scheme reaches the caller as a
	 * configuration error.
	 */
	public static EGitProtocol getGitProtocol(URI location) throws ProjectConfigurationException {
		Optional<EGitProtocol> optionalProtocol = EGitProtocol.fromUrl(location.toString());
		if (optionalProtocol.isEmpty()) {
			throw new ProjectConfigurationException("Unknown/unsupported protocol for GIT repo at: " + location);
		}
		return optionalProtocol.get();
	}

	public static GitUtils.MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
			EGitProtocol protocol, ExternalCredentials credentials, String sshPrivateKeyId)
			throws RepositoryException {
		// Callers must accept a null provider here, because the plain git protocol gets no
		// credentials at all.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}
		
		// The key may be null; the provider is then built from the username and password alone.
		String privateKey = getPrivateKey(serverOptionIndex, sshPrivateKeyId);
		
		return GitUtils.createCredentialsProvider(credentials.username, credentials.password, privateKey);
	}
	
	private static String getPrivateKey(ServerOptionIndex serverOptionIndex, String sshPrivateKeyId) throws RepositoryException {
		// A null or empty key ID skips the server option lookup entirely.
		if (StringUtils.isEmpty(sshPrivateKeyId)) {
			return null;
		}
		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance().getServerMultiOption(
					"git.privatekey", sshPrivateKeyId, GitPrivateKeyOption.class, serverOptionIndex);
			// An ID with no stored option yields no key rather than an error.
			if(privateKeyOption == null) {
				return null;
			}
			
			return privateKeyOption.privateKey;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
	
	public static List<String> retrieveFilesFromGit(URI location,
			ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex,
			ExternalCredentials credentials, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {

		// The protocol is checked first, so a bad URL fails before any key lookup or cloning.
		EGitProtocol protocol = getGitProtocol(location);
		
		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol,
				credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));

		return retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentialsProvider,
				isGerrit);
	}
	
	/**
	 * Retrieves all files of the given git repository from the HEAD of the provided branch.
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, GitUtils.MelnevoGitCredentialsProvider credentialsProvider, boolean isGerrit)
			throws RepositoryException {
		
		// Stays null unless this is Gerrit and the option is non-empty; a date that
		// getTimestampForEndDate cannot turn into a timestamp also leaves it null.
		Long gerritMinimumCreationTimestamp = null;
		if (isGerrit) {
			String optionValue = connectorConfiguration.getOptionValue("Minimum Change Creation Date");
			if (!StringUtils.isEmpty(optionValue)) {
				gerritMinimumCreationTimestamp = ConnectorUtils.getTimestampForEndDate(optionValue).orElse(null);
			}
		}
		// The Gerrit flag and timestamp are passed into the clone location computation together
		// with the URI.
		File gitClonePath = getClonePathForGit(location, serverOptionIndex, isGerrit, gerritMinimumCreationTimestamp);
		
		// The repository is closed by try-with-resources once the listing returns or throws.
		try (Repository repo = GitUtils.cloneAndSetUpRepository(gitClonePath, location, credentialsProvider)) {
			String branchName = connectorConfiguration.getOptionValue("Default branch name");
			return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	/**
	 * Collects all paths contained in the head of the specified branch of the given repository.
	 */
	private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo, String branchName, URI location, GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		// The ref is resolved against the remote location with the credentials, not read from the
		// local clone; an unknown branch name aborts with a RepositoryException.
		Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider).orElseThrow(
				() -> new RepositoryException("Branch '" + branchName + "' could not be found in the repository"));

		try (RevWalk walk = new RevWalk(repo)) {
			List<String> files = new ArrayList<>();
			// The commit is parsed in the local clone, so the clone must already contain the
			// commit the remote ref points to.
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			RevTree tree = commit.getTree();
			try (TreeWalk treeWalk = new TreeWalk(repo)) {
				treeWalk.addTree(tree);
				// Recursive mode descends into subtrees and reports only files, with full paths
				// such as "src/app/Main.java" and no entry for "src".
				treeWalk.setRecursive(true);
				while (treeWalk.next()) {
					files.add(treeWalk.getPathString());
				}
			}
			return files;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static File getClonePathForGit(URI location, ServerOptionIndex serverOptionIndex, boolean isGerrit, Long gerritMinimumCreationTimestamp) throws RepositoryException {
		try {
			// A StorageException thrown while reading the clone directory option is wrapped as a
			// RepositoryException.
			return GitRepositoryBase.getLocalCloneLocation(RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex), location, isGerrit, gerritMinimumCreationTimestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

}
