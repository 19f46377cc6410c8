package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.FileUtils;
import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;

/**
 * Imports ABAP export zips into a Git repository: the files of an export become the content of the repository's work
 * tree (a full export replaces it, an incremental ("delta") export adds and overwrites files) and are committed as one
 * commit at the export's time.
 */
public class AbapGitImporter implements AutoCloseable {

	/** The name of the author and committer of the imports. */
	private static final String AUTHOR_NAME = "SAP System";

	/** The Git repository. */
	private final Git git;

	/** The mail domain of the author's address. */
	private final String mailDomain;

	/** How long to wait for the repository's lock before the import fails. */
	private final int lockTimeoutSeconds;

	/** Whether all exports are treated as incremental (files missing from an export are kept). */
	private final boolean isAllDelta;

	/** Opens the Git repository at the location, creating it if it does not exist. */
	public AbapGitImporter(File repositoryLocation, String mailDomain, int lockTimeoutSeconds, boolean isAllDelta)
			throws GitBridgeException {
		this.mailDomain = mailDomain;
		this.lockTimeoutSeconds = lockTimeoutSeconds;
		this.isAllDelta = isAllDelta;
		try {
			// An existing .git directory means the repository is opened; otherwise a new one is
			// initialized at the location.
			if (new File(repositoryLocation, ".git").isDirectory()) {
				git = Git.open(repositoryLocation);
			} else {
				git = Git.init().setDirectory(repositoryLocation).call();
			}
		} catch (IOException | GitAPIException e) {
			throw new GitBridgeException("Could not open Git repository at " + repositoryLocation, e);
		}
	}

	/** Imports the export zip and commits it, if it changes the repository. */
	public UpdateResult updateRepository(File zipFile, BiConsumer<EConnectorStatus, String> statusReporter)
			throws GitBridgeException, IOException {
		// The wait happens before the work tree is touched, so extraction does not overlap another
		// Git process holding index.lock.
		waitForLock();
		File workTree = git.getRepository().getWorkTree();
		// isAllDelta forces incremental mode whatever the zip contains.
		boolean deltaExport = isAllDelta || AbapGitImporterUtils.isDeltaExport(zipFile);
		Set<String> exportedPaths = extract(zipFile, workTree);
		// This runs after extraction so the export's own files are kept; only stale files are
		// deleted.
		if (!deltaExport) {
			removeFilesNotIn(exportedPaths, workTree, workTree);
		}
		try {
			git.add().addFilepattern(".").call();
			// The second pass stages deletions, which the first add does not.
			git.add().addFilepattern(".").setUpdate(true).call();
			// Once both passes have run, a clean status means the export matches the last commit,
			// so nothing is committed.
			if (git.status().call().isClean()) {
				statusReporter.accept(EConnectorStatus.HEALTHY, "No changes in export " + zipFile.getName());
				return UpdateResult.nothingUpdated();
			}
			LocalDateTime exportTime = AbapGitImporterUtils.getExportTime(zipFile).orElse(LocalDateTime.now());
			// The export time is read as local time in the system zone.
			Instant commitTime = exportTime.atZone(ZoneId.systemDefault()).toInstant();
			PersonIdent author = new PersonIdent(new PersonIdent(AUTHOR_NAME, "sap@" + mailDomain),
					Date.from(commitTime), TimeZone.getDefault());
			git.commit().setAuthor(author).setCommitter(author).setMessage("Import of " + zipFile.getName()).call();
			statusReporter.accept(EConnectorStatus.HEALTHY, "Imported export " + zipFile.getName());
			return new UpdateResult(commitTime, null, false);
		} catch (GitAPIException e) {
			statusReporter.accept(EConnectorStatus.ERROR, "Import of " + zipFile.getName() + " failed: " + e);
			throw new GitBridgeException("Could not commit export " + zipFile.getName(), e);
		}
	}

	/** Waits until no other process holds the repository's index lock, at most the lock timeout. */
	private void waitForLock() throws GitBridgeException {
		File lock = new File(git.getRepository().getDirectory(), "index.lock");
		// The lock is polled once per second, so the actual wait may exceed the timeout by up to a
		// second.
		long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(lockTimeoutSeconds);
		while (lock.exists()) {
			if (System.currentTimeMillis() > deadline) {
				throw new GitBridgeException("Git repository " + git.getRepository().getDirectory()
						+ " is locked (" + lock + ")");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing so callers can still see it.
				Thread.currentThread().interrupt();
				throw new GitBridgeException("Interrupted while waiting for the lock of " + lock, e);
			}
		}
	}

	/** Writes the files of the zip into the work tree and returns their paths. */
	private static Set<String> extract(File zipFile, File workTree) throws IOException {
		Set<String> paths = new HashSet<>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entries whose canonical target lies outside the work tree, such as ones starting
				// with "../", are skipped. Directory entries are skipped as well, since parents
				// are created from file paths.
				File target = new File(workTree, entry.getName()).getCanonicalFile();
				if (entry.isDirectory() || !target.toPath().startsWith(workTree.getCanonicalFile().toPath())) {
					continue;
				}
				Files.createDirectories(target.getParentFile().toPath());
				try (InputStream input = zip.getInputStream(entry)) {
					Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Backslashes become slashes so these paths match the relativized paths compared
				// in removeFilesNotIn.
				paths.add(entry.getName().replace('\\', '/'));
			}
		}
		return paths;
	}

	/** Deletes the files of the directory (recursively, except the Git folder) whose paths are not in the set. */
	private static void removeFilesNotIn(Set<String> keptPaths, File directory, File workTree) throws IOException {
		File[] files = directory.listFiles();
		// listFiles returns null for a non-directory or on an I/O error; that directory is then
		// left alone.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// .git is skipped at every depth, not only at the top.
			if (file.getName().equals(".git")) {
				continue;
			}
			if (file.isDirectory()) {
				// Emptied directories remain, which Git ignores because it does not track empty
				// directories.
				removeFilesNotIn(keptPaths, file, workTree);
				continue;
			}
			String path = workTree.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
			if (!keptPaths.contains(path)) {
				FileUtils.delete(file);
			}
		}
	}

	/** Closes the repository. */
	@Override
	public void close() {
		git.close();
	}
}
