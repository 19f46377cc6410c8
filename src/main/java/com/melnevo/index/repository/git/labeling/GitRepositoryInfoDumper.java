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

/**
 * Dumps all branch names and their commits in a Git repository info index as found in the Git repository info store
 * (extracted from a Melnevo backup), mainly for debugging.
 * 
 */
public class GitRepositoryInfoDumper extends CommandLineBase<StorageException> {

	/**
	 * Options for Git Info Store configuration.
	 */
	public static class GitInfoStoreOptions {

		/**
		 * The path to the git info store file. If this is null, the in memory store is used.
		 */
		private Path gitInfoStore = null;


		/**
		 * Sets the git info store path.
		 */
		@Option(longName = "git-info-store",
				description = "sets the path to the git repository info store (extracted from Melnevo backup)")
		public void setGitInfoStorePath(String path) {
			gitInfoStore = Path.of(path);
			// Fails as soon as the option is parsed, so a wrong path is reported before any store
			// is read.
			CCSMAssert.isTrue(Files.exists(gitInfoStore), () -> "Git info store does not exist: " + gitInfoStore);
		}

		/**
		 * @see GitRepositoryInfoIndex#GitRepositoryInfoIndex(IStore)
		 */
		public GitRepositoryInfoIndex getGitInfoIndex() throws StorageException {
			if (gitInfoStore == null) {
				return new GitRepositoryInfoIndex(new InMemoryStore());
			}
			IStore store = new InMemoryStore();
			try (DataInputStream dis = new DataInputStream(Files.newInputStream(gitInfoStore))) {
				// The whole store file is imported into memory, so memory use grows with the size
				// of the backup.
				StorageUtils.importStore(store, dis);
			} catch (IOException e) {
				throw new StorageException(e.getMessage(), e);
			}

			// Only the imported store is wrapped in a CompressingStore, while the empty fallback
			// above is not. This suggests the imported data is read in compressed form.
			return new GitRepositoryInfoIndex(new CompressingStore(store));
		}
	}

	/**
	 * Git Info Store options.
	 */
	@OptionHandler
	private final GitInfoStoreOptions gitInfoStoreOptions = new GitInfoStoreOptions();

	@Override
	protected void run() throws StorageException {
		// Without a store the dump would only show an empty in-memory index, so the tool stops
		// with a usage message instead.
		if (gitInfoStoreOptions.gitInfoStore == null) {
			printError("Store is missing!");
			printUsageAndExit();
		}
		GitRepositoryInfoIndex gitInfoIndex = gitInfoStoreOptions.getGitInfoIndex();

		Map<String, String> branches = gitInfoIndex.getBranchNamesByCommitName();

		// Entries are sorted by branch name, so all commits of one branch are listed together as
		// "branch commit" lines.
		branches.entrySet().stream().sorted(Map.Entry.comparingByValue())
				.forEach(entry -> printInfo(entry.getValue() + " " + entry.getKey()));
	}


	/** Main method. */
	public static void main(String[] args) throws StorageException {
		LoggingUtils.initLogger();
		execute(GitRepositoryInfoDumper::new, args);
	}
}
