/*
 * Supports connector preview by cloning a remote Git repository and listing every file path at the
 * head of the configured default branch. retrieveFilesFromGit resolves the protocol from the URI
 * and builds a credentials provider: none for the GIT protocol, otherwise username, password and
 * an optional SSH key from server options. It then computes the clone directory, clones, and walks
 * the branch head's tree. For protocols other than FILE, the clone sits under the server working
 * directory, nested by project id and branch name, and is checked to stay inside it.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/** Utilities for file preview */
public class GitPreviewUtils {

	/** Determines the Git protocol of the given repository location. */
	public static EGitProtocol getGitProtocol(URI location) throws ProjectConfigurationException {
		Optional<EGitProtocol> optionalProtocol = EGitProtocol.fromUrl(location.toString());
		// fromUrl gives an empty Optional for unrecognised locations, and that is reported as a
		// configuration error that names the location.
		if (!optionalProtocol.isPresent()) {
			throw new ProjectConfigurationException(
					"Unknown/unsupported protocol for GIT repo at: " + location.toString());
		}

		return optionalProtocol.get();
	}

	/** Initializes a credentials provider depending on the configuration of the connector. */
	public static GitUtils.MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
			EGitProtocol protocol, ExternalCredentials credentials, String sshPrivateKeyId)
			throws RepositoryException {
		// For EGitProtocol.GIT no provider is built and null is returned, and retrieveFilesFromGit
		// passes that null on to cloning and branch lookup.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}

		// A null key is expected here: it results when no key id is configured or no option
		// matches the id.
		String privateKey = getPrivateKey(serverOptionIndex, sshPrivateKeyId);

		return GitUtils.createCredentialsProvider(credentials.username, credentials.password, privateKey);
	}

	/** @return the private key configured with the provided id or null if id is empty */
	private static String getPrivateKey(ServerOptionIndex serverOptionIndex, String sshPrivateKeyId)
			throws RepositoryException {
		// An empty key id means no SSH key is used, so the git.privatekey multi-option lookup is
		// skipped.
		if (StringUtils.isEmpty(sshPrivateKeyId)) {
			return null;
		}

		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance().getServerMultiOption(
					"git.privatekey", sshPrivateKeyId, GitPrivateKeyOption.class, serverOptionIndex);
			if (privateKeyOption == null) {
				return null;
			}

			return privateKeyOption.privateKey;
		} catch (StorageException e) {
			// Storage failures while reading the option are rethrown as RepositoryException, so
			// callers handle one exception type.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the files of the head commit on the configured branch for a given connection.
	 * 
	 * @param location
	 *            represents the location of the remote repo
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			String projectId, ServerOptionIndex serverOptionIndex, ExternalCredentials credentials)
			throws RepositoryException, ProjectConfigurationException {
		// The protocol is needed here to choose the credentials provider, and the overload below
		// resolves it again for the clone path.
		EGitProtocol protocol = getGitProtocol(location);
		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex,
				protocol, credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));
		return retrieveFilesFromGit(location, connectorConfiguration, projectId, serverOptionIndex,
				credentialsProvider);
	}

	/**
	 * Retrieves the files of the head commit on the configured branch for a given connection.
	 * 
	 * @param location
	 *            represents the location of the remote repo
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			String projectId, ServerOptionIndex serverOptionIndex,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = getGitProtocol(location);

		File gitClonePath = getClonePathForGit(projectId, location, protocol, connectorConfiguration, serverOptionIndex);
		// try-with-resources closes the JGit Repository once the file list is built, even when
		// collecting fails.
		try (Repository repo = GitUtils.cloneAndSetUpRepository(gitClonePath, location, credentialsProvider)) {
			String branchName = connectorConfiguration
					.getOptionValue("Default branch name");
			// The listed branch is the one named by the "Default branch name" option, and the same
			// name also forms part of the clone path.
			return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	/** Collects the files from the given branch head commit and returns them */
	private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo, String branchName, URI location,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		// The ref is looked up through the remote location and credentials rather than the cloned
		// repo object, and a missing branch aborts with a RepositoryException that names it.
		Ref branch = GitBranchRetriever
				.getRefForGitBranch(branchName, location, credentialsProvider)
				.orElseThrow(() -> new RepositoryException(
						"Branch '" + branchName + "' could not be found in the repository"));

		try (RevWalk walk = new RevWalk(repo)) {
			List<String> files = new ArrayList<>();
			// The ref's object id is parsed as a commit in the local clone, so the clone must
			// already contain that commit.
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			RevTree tree = commit.getTree();

			try (TreeWalk treeWalk = new TreeWalk(repo)) {
				treeWalk.addTree(tree);
				// Recursive mode descends into subtrees, so only file paths are collected and not
				// directory entries, e.g. src/Main.java rather than src.
				treeWalk.setRecursive(true);
				while (treeWalk.next()) {
					files.add(treeWalk.getPathString());
				}
			}
			return files;
		} catch (IOException e) {
			// IO errors while reading commit or tree objects become RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns a unique path, which is used to check out the repository
	 */
	public static File getClonePathForGit(String projectId, URI location, EGitProtocol protocol,
			ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex)
			throws RepositoryException {
		// Starts from the safe path derived from the location, which is the whole result for the
		// FILE protocol.
		String path = GitRepositoryBase.getSafeCloneLocationPath(location);

		if (protocol != EGitProtocol.FILE) {
			String workingDirectory = getWorkingDirectory(serverOptionIndex);
			// Example: working directory /w, project p1, branch main and safe path x give
			// /w/p1/main/x, joined with the platform separator.
			path = workingDirectory + File.separator + projectId + File.separator +
					connectorConfiguration.getOptionValue("Default branch name") + File.separator +
					path;
			File clonePath = FileSystemUtils.escapeReservedFileNames(new File(path));
			// The project id and branch name come from input, so the escaped path is checked to
			// stay under the working directory before it is returned.
			ensureInsideDirectory(clonePath, workingDirectory);
			return clonePath;
		}

		return FileSystemUtils.escapeReservedFileNames(new File(path));

	}

	/** Ensures that the given file lies within the given base directory. */
	private static void ensureInsideDirectory(File file, String baseDirectory) throws RepositoryException {
		Path base = Paths.get(baseDirectory).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized first, so /w/p1/../../etc resolves to /etc
		// and fails; Path.startsWith compares whole name elements, so /wx does not count as inside
		// /w.
		if (!target.startsWith(base)) {
			throw new RepositoryException("Clone path " + file + " is outside of the working directory");
		}
	}

	/** @return the working directory */
	private static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws RepositoryException {
		try {
			MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(
					"ts.working.directory", MelnevoWorkingDirectoryOption.class,
					serverOptionIndex);
			// The configured ts.working.directory value goes through
			// GitRepositoryConnection.computeWorkingDirectory to get the base directory that is
			// actually used.
			return GitRepositoryConnection.computeWorkingDirectory(workingDirectoryOption.workingDirectory);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
