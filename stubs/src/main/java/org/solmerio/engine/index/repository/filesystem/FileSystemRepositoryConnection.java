// Stand-in for the host engine's org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import java.io.File;

/**
 * The connection to a repository that is a directory of the file system: it has one branch, and each update that
 * finds changed files adds a revision (named by its timestamp) whose file hashes are kept in the cache index. Only
 * the content of the latest revision can be read, from the directory.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The directory of the repository. */
	private final File baseDirectory;

	/** Keeps the file hashes of the revisions. */
	private final FileSystemCacheIndex cacheIndex;

	/** Which files may be read. */
	private final FileSystemAccessOption accessOption;

	/** Constructor. */
	public FileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName, File baseDirectory,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			FileSystemCacheIndex cacheIndex, FileSystemAccessOption accessOption) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, null, null, false,
				null);
		this.baseDirectory = baseDirectory;
		this.cacheIndex = cacheIndex;
		this.accessOption = accessOption;
	}

	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		try {
			Map<String, String> currentHashes = hashFiles();
			Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(defaultBranchName);
			if (latestRevision.isPresent() && currentHashes.equals(cacheIndex.getFileHashes(latestRevision.get()))) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}
			long timestamp = System.currentTimeMillis();
			List<CommitTreeRevision> parents = new ArrayList<>();
			if (latestRevision.isPresent()) {
				timestamp = Math.max(timestamp, Long.parseLong(latestRevision.get()) + 1);
				parents.add(new CommitTreeRevision(latestRevision.get(), defaultBranchName));
			}
			String revision = String.valueOf(timestamp);
			cacheIndex.putFileHashes(revision, currentHashes);
			commitTree.addNode(new CommitTreeRevision(revision, defaultBranchName), timestamp, parents);
			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
		} catch (StorageException | IOException e) {
			throw new RepositoryException("Could not read " + baseDirectory, e);
		}
	}

	/** Returns the SHA-256 hashes (hex) of the contents of the code files that may be read, by relative path. */
	private Map<String, String> hashFiles() throws IOException, RepositoryException {
		Map<String, String> hashes = new TreeMap<>();
		for (File file : FileSystemUtils.listFilesRecursively(baseDirectory, File::isFile)) {
			String path = getRelativePath(file, baseDirectory);
			if (!isIncluded(path)) {
				continue;
			}
			accessOption.validateRepositoryAccess(file.toPath());
			hashes.put(path, DigestUtils.sha256Hex(FileSystemUtils.readFileBinary(file)));
		}
		return hashes;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			Map<String, String> hashes = cacheIndex.getFileHashes(revision.getRevision());
			Map<String, String> parentHashes = new HashMap<>();
			if (parentRevision != null) {
				parentHashes = cacheIndex.getFileHashes(parentRevision.getRevision());
			}
			RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(),
					new CommitDescriptor(revision.getBranchName(), Long.parseLong(revision.getRevision())),
					System.getProperty("user.name"), "File system import/update", codePatternSupport, 0);
			for (Map.Entry<String, String> file : hashes.entrySet()) {
				String parentHash = parentHashes.get(file.getKey());
				if (parentHash == null) {
					changeSet.addChange(file.getKey(), ERepositoryChangeType.ADD);
				} else if (!parentHash.equals(file.getValue())) {
					changeSet.addChange(file.getKey(), ERepositoryChangeType.EDIT);
				}
			}
			for (String path : parentHashes.keySet()) {
				if (!hashes.containsKey(path)) {
					changeSet.addChange(path, ERepositoryChangeType.DELETE);
				}
			}
			return changeSet;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			return new HashSet<>(cacheIndex.getFileHashes(revision.getRevision()).keySet());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the content of the file as it is in the directory now. */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		File file = new File(baseDirectory, path);
		try {
			accessOption.validateRepositoryAccess(file.toPath());
			return FileSystemUtils.readFileBinary(file);
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + file, e);
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return Pair.createPair(System.getProperty("user.name"), "File system import/update");
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) {
		if (!revision.matches("\\d+")) {
			return Optional.empty();
		}
		return Optional.of(Long.parseLong(revision));
	}

	/** Returns the path of the file relative to the base directory, with "/" as separator. */
	public static String getRelativePath(File file, File baseDirectory) {
		return baseDirectory.toPath().toAbsolutePath().normalize()
				.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
	}
}
