package com.melnevo.index.repository.git;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.util.FileUtils;

/**
 * Provides "git ls-remote" commands to check a remote repository without cloning it. Some transports need a local
 * repository to run in; for those a temporary empty ("dummy") repository is created, which {@link #close()} deletes.
 */
public class LsRemoteGitProxy implements AutoCloseable {

	/** The temporary local repository, or {@code null} if none is used. */
	private final Git localDummy;

	/** The folder of the temporary local repository, or {@code null}. */
	private final Path localDummyDirectory;

	/**
	 * Constructor.
	 *
	 * @param repositoryIdentifier
	 *            names the temporary folder, to tell the checks of different connectors apart.
	 * @param createLocalDummy
	 *            whether the commands run in a temporary empty local repository.
	 */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) throws IOException, GitAPIException {
		if (!createLocalDummy) {
			localDummy = null;
			localDummyDirectory = null;
			return;
		}
		// Every non-word character becomes an underscore, so "my-repo.git" gives the prefix
		// "ls-remote-my_repo_git".
		localDummyDirectory = Files.createTempDirectory("ls-remote-" + repositoryIdentifier.replaceAll("\\W", "_"));
		localDummy = Git.init().setBare(true).setDirectory(localDummyDirectory.toFile()).call();
	}

	/** Returns a new ls-remote command (its remote is still to be set). */
	public LsRemoteCommand lsRemote() {
		if (localDummy == null) {
			// Without a local repository, the static command runs without a local repository
			// context.
			return Git.lsRemoteRepository();
		}
		return localDummy.lsRemote();
	}

	/** Deletes the temporary local repository, if one was created. */
	@Override
	public void close() throws IOException {
		if (localDummy != null) {
			// The repository is closed before its folder is deleted, so none of its files are
			// still held open.
			localDummy.close();
			// The folder and all its contents are deleted, and the deletion is retried if it fails
			// at first.
			FileUtils.delete(localDummyDirectory.toFile(), FileUtils.RECURSIVE | FileUtils.RETRY);
		}
	}
}
