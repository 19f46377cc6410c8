package com.melnevo.index.gitbridge;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Brings files written from export zips into the work tree of a Git repository into its index, so that they are
 * part of the next commit.
 */
public class ZipToGitImporter {

	/** The Git repository. */
	private final Git git;

	/** Constructor. */
	public ZipToGitImporter(Git git) {
		this.git = git;
	}

	/** Returns the work tree of the repository. */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/**
	 * Stages the files (paths relative to the work tree; missing files are staged as deleted).
	 *
	 * @return whether any of the files differs from the last commit, so that a new commit is required.
	 */
	public boolean add(List<String> fileNames) throws GitBridgeException {
		if (fileNames.isEmpty()) {
			return false;
		}
		try {
			AddCommand add = git.add();
			// A plain add stages new and modified files but no deletions. The update pass with the
			// same patterns stages the removal of files missing from the work tree.
			AddCommand update = git.add().setUpdate(true);
			for (String fileName : fileNames) {
				add.addFilepattern(fileName);
				update.addFilepattern(fileName);
			}
			add.call();
			update.call();
			Status status = git.status().call();
			// Only the given paths are checked, so unrelated changes staged earlier do not make
			// this return true.
			return fileNames.stream().anyMatch(fileName -> status.getAdded().contains(fileName)
					|| status.getChanged().contains(fileName) || status.getRemoved().contains(fileName));
		} catch (GitAPIException e) {
			throw new GitBridgeException("Could not add " + fileNames + " to the Git repository", e);
		}
	}
}
