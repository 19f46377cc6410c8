/*
 * Reads a store file named by --git-info-store and prints each commit-to-branch mapping in it as
 * "branch commit", sorted by branch name. GitInfoStoreOptions keeps the path set by the option
 * handler. run stops with usage output when no path was given. getGitInfoIndex then imports the
 * file into an InMemoryStore and builds the index over a CompressingStore wrapping it.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/** Call it like:
 * 
 * java -cp ... GitRepositoryInfoDumper --git-info-store /path/to/repoinfo_for_branches
 */
public class GitRepositoryInfoDumper extends CommandLineBase<StorageException> {

	public static class GitInfoStoreOptions {

		/**
		 * Stays null until the option is given; both run and getGitInfoIndex test for null.
		 */
		private Path gitInfoStore = null;

		@Option(longName = "git-info-store", description = "sets the path to the git repository info store (extracted from Melnevo backup)")
		public void setGitInfoStorePath(String path) {
			gitInfoStore = Path.of(path);
			// The existence check runs while options are parsed, so a wrong path fails before any
			// store data is read.
			CCSMAssert.isTrue(Files.exists(gitInfoStore), () -> "Git info store does not exist: " + gitInfoStore);
		}

		public GitRepositoryInfoIndex getGitInfoIndex() throws StorageException {
			if (gitInfoStore == null) {
				// without a store path, an empty in-memory index is used
				return new GitRepositoryInfoIndex(new InMemoryStore());
			}

			IStore store = new InMemoryStore();
			// try-with-resources closes the file stream on success and on failure. An IOException
			// is rethrown as a StorageException with the original as cause, which is the only
			// checked exception run declares.
			try (DataInputStream dis = new DataInputStream(Files.newInputStream(gitInfoStore))) {
				StorageUtils.importStore(store, dis);
			} catch (IOException e) {
				throw new StorageException(e.getMessage(), e);
			}

			return new GitRepositoryInfoIndex(new CompressingStore(store));
		}
	}

	@OptionHandler
	private final GitInfoStoreOptions gitInfoStoreOptions = new GitInfoStoreOptions();

	@Override
	protected void run() throws StorageException {
		// Without a path, getGitInfoIndex would return an empty in-memory index and the tool would
		// print nothing.
		if (gitInfoStoreOptions.gitInfoStore == null) {
			System.err.println("Store is missing!");
			printUsageAndExit();
		}

		GitRepositoryInfoIndex gitInfoIndex = gitInfoStoreOptions.getGitInfoIndex();
		Map<String, String> branches = gitInfoIndex.getBranchNamesByCommitName();

		// Sorting by value groups commits of the same branch together; an entry prints as, for
		// example, "main abc123".
		branches.entrySet().stream().sorted(Map.Entry.comparingByValue())
				.forEach(entry -> System.out.println(entry.getValue() + " " + entry.getKey()));
	}

	public static void main(String[] args) throws StorageException {
		LoggingUtils.initLogger();
		execute(GitRepositoryInfoDumper::new, args);
	}

}
