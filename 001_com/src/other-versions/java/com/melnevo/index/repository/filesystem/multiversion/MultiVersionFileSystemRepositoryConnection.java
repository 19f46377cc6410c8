package com.melnevo.index.repository.filesystem.multiversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Connection to a file system repository which can contain multiple "versions" of code located in subdirectories
 * representing commits. In order to determine changes, only directory names and file contents are relevant and not the
 * creation date or last-modified time of individual files.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * The cached and parsed commits. Since these commits are used by multiple methods in this class (e.g., to get the
	 * revision list, get the content, or compute the diff of directories), we parse them exactly once in the
	 * constructor.
	 */
	private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();

	/**
	 * The {@link File#getCanonicalPath()} of the base directory in normalized form (i.e., Unix forward slashes as path
	 * separators).
	 */
	private final String normalizedBaseDirectoryPath;

	/** Reference to the {@link ServerOptionIndex} */
	private final ServerOptionIndex serverOptionIndex;

	/** Optional commit message file name */
	private static final String COMMIT_MESSAGE_FILE_NAME = "commitMessage.txt";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public MultiVersionFileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			File baseDirectory, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			ServerOptionIndex serverOptionIndex) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.serverOptionIndex = serverOptionIndex;

		try {
			// The canonical path resolves symbolic links and relative segments, so every path
			// built from this base is absolute and uses forward slashes.
			this.normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
		} catch (IOException e) {
			throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
		}

		// One commit is parsed per non-hidden subdirectory and grouped by branch name; a name that
		// cannot be parsed aborts construction with a RepositoryException.
		for (String dirName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			String commitMessage = readCommitMessage(baseDirectory, dirName);
			MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(dirName, defaultBranchName,
					commitMessage);
			commits.add(commit.getBranchName(), commit);
		}

		for (String branchName : commits.getKeys()) {
			// Commits within a branch must stay sorted in their natural order, because the
			// predecessor lookup takes the element at index minus one as the parent commit.
			Collections.sort((List) commits.getCollection(branchName));
		}
	}

	/**
	 * Reads the optional commit message file in the given revision directory. Returns null if it does not exist or
	 * cannot be read.
	 */
	private String readCommitMessage(File baseDirectory, String directory) {
		File commitMessage = new File(
				baseDirectory.toPath().resolve(directory).resolve(COMMIT_MESSAGE_FILE_NAME).toUri());
		// A missing or unreadable message file yields null rather than an error, so the revision
		// is still imported.
		if (commitMessage.exists()) {
			try {
				return Files.readString(commitMessage.toPath());
			} catch (IOException e) {
				// ignore, create commit message in default fashion instead
				LOGGER.error("Unable to read commit message in directory " + directory
						+ ". Skipping custom commit message", e);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return normalizedBaseDirectoryPath;
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		Set<String> knownRevisions = new HashSet<>(
				CollectionUtils.map(allNodes, n -> n.getRevision().getRevision()));
		// Commits are added in ascending timestamp order across all branches, so a parent from an
		// earlier timestamp is normally already in the tree when its child is added.
		for (MultiVersionFileSystemCommit dir : CollectionUtils.sort(commits.getValues(),
				Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp))) {
			if (!isBranchNameIncludedOrDefaultBranch(dir.getBranchName())) {
				continue;
			}

			String revision = dir.getRevision();
			// Revisions already in the tree are skipped, so repeated expansion only appends new
			// directories.
			if (knownRevisions.contains(revision)) {
				continue;
			}

			commitTree.addNode(new CommitTreeRevision(revision, dir.getBranchName()), dir.getTimestamp(),
					getParentRevisions(dir));
		}

		// All directories are known after construction, so one pass always expands the tree fully.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	/**
	 * Returns the revisions of the parents of the given commit. Without additional parent commits, this is the
	 * predecessor commit on the same branch (if any). For an initial commit the list of parent revisions will be
	 * empty. Otherwise, all additional parent commits on included branches are returned.
	 */
	private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit dir) throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		PairList<String, Long> additionalParentCommits = dir.getAdditionalParentCommits();

		// The same-branch predecessor is used only when there are no explicit extra parents;
		// otherwise only the extra parents are used, and those on excluded branches are dropped.
		if (additionalParentCommits.isEmpty()) {
			MultiVersionFileSystemCommit parentRevision = getPredecessorCommit(dir);
			if (parentRevision != null) {
				parentRevisions.add(new CommitTreeRevision(parentRevision.getRevision(), parentRevision.getBranchName()));
			}
		} else {
			for (int i = 0; i < additionalParentCommits.size(); ++i) {
				String branch = additionalParentCommits.getFirst(i);
				if (isBranchNameIncludedOrDefaultBranch(branch)) {
					// The parent revision string is the branch, a colon and the timestamp, for
					// example "main:1000"; getPredecessorCommit builds the same form.
					String parentRevision = branch + ":" + additionalParentCommits.getSecond(i);
					parentRevisions.add(new CommitTreeRevision(parentRevision, branch));
				}
			}
		}
		return parentRevisions;
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		MultiVersionFileSystemCommit multiVersionFileSystemCommit = getStoredCommit(
				revision.getRevision());
		String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				multiVersionFileSystemCommit.getDirectoryName());
		return createChangeset(multiVersionFileSystemCommit, revisionPath);
	}

	/**
	 * Get a parsed commit from {@link #commits} for a given revision
	 */
	private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
		// A probe commit is parsed from the revision string; indexOf then finds the stored
		// instance by equality, which also carries the commit message.
		MultiVersionFileSystemCommit dir = new MultiVersionFileSystemCommit(revision, defaultBranchName);
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(dir.getBranchName());
		int index = branchCommits.indexOf(dir);
		if (index < 0) {
			throw new RepositoryException("Could not resolve directory for revision " + revision);
		}
		return branchCommits.get(index);
	}

	/**
	 * Start to build the changeset by comparing the list of relevant files in the directory corresponding to the given
	 * {@code revision} with the contents of the predecessor commit.
	 *
	 * @throws RepositoryException if there is a problem reading from the repository
	 */
	private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
			throws RepositoryException {
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				revision.toCommitDescriptor(), "Melnevo", "File system import/update " + revision.getCommitMessage(),
				codePatternSupport, 0L);

		List<String> filesToInclude = getFilesToInclude(revisionPath);
		appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);
		return repositoryChangeset;
	}

	/**
	 * Handle all files to include in the given {@code revisionPath} by checking files and directories against include
	 * and exclude patterns for scanning.
	 */
	private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
		String[] includes = CollectionUtils.toArray(codePatternSupport.getIncludePatterns(), String.class);
		String[] excludes = CollectionUtils.toArray(codePatternSupport.getExcludePatterns(), String.class);

		try {
			Path revisionDirectory = Paths.get(revisionPath);
			// Pattern matching runs relative to the revision directory, so the returned names are
			// relative paths and can be compared across revisions.
			String[] files = AntPatternDirectoryScanner.scan(revisionPath, true, includes, excludes);

			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			for (String filename : files) {
				Path filePath = revisionDirectory.resolve(filename);
				// Each matched file is checked against the server's file system access option; a
				// violation aborts the whole scan.
				filesystemAccessOption.validateRepositoryAccess(filePath);
			}
			// Separators are normalized so that set comparisons between revisions match regardless
			// of the platform.
			return CollectionUtils.map(Arrays.asList(files), file -> FileSystemUtils.normalizeSeparators(file));

		} catch (IOException | StorageException e) {
			// Wrap the checked exceptions in a RepositoryException
			throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
		}
	}

	/**
	 * Compare the list of {@code filesToInclude} with the respective files in the predecessor revision. All changes
	 * found are added to the given {@code repositoryChangeset}.
	 */
	private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision,
			List<String> filesToInclude, RepositoryChangeSet repositoryChangeset) throws RepositoryException {
		// For the first commit of a branch with no extra parents this returns null, and
		// every file then counts as added.
		MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
		List<String> previousRevisionFilesToInclude = Collections.emptyList();
		if (previousRevision != null) {
			previousRevisionFilesToInclude = getFilesToInclude(FileSystemUtils
					.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));
		}

		addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
				previousRevision);
	}

	/**
	 * Return the predecessor commit of {@code revision}, or null if there is none.
	 */
	private MultiVersionFileSystemCommit getPredecessorCommit(
			MultiVersionFileSystemCommit revision) throws RepositoryException {
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(revision.getBranchName());
		int index = branchCommits.indexOf(revision);
		// Index 0 means this is the first commit on its branch, so only the first extra parent, if
		// any, can act as the predecessor.
		if (index > 0) {
			return branchCommits.get(index - 1);
		} else {
			if (!revision.getAdditionalParentCommits().isEmpty()) {
				return getStoredCommit(revision.getAdditionalParentCommits().getFirst(0) + ":"
						+ revision.getAdditionalParentCommits().getSecond(0));
			} else {
				return null;
			}
		}
	}

	/**
	 * Compare the list of {@code filesToInclude} in the target {@code revision} and the previous revision to report any
	 * additions, changes, and deletions. Whether a file has changed is determined by comparing the byte arrays
	 * verbatim without any processing.
	 */
	private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
			MultiVersionFileSystemCommit revision, List<String> previousRevisionFilesToInclude,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		// Only files present in one revision and absent from the other are added or deleted; files
		// present in both are compared byte by byte below, so timestamps never count as a change.
		for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
			repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
		}
		for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
			repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
		}
		for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
			if (hasChanged(commonFile, revision, previousRevision)) {
				repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
			}
		}
	}

	/**
	 * Compare the byte array of the same file in the two given revisions verbatim and return true if a difference is
	 * detected, false otherwise.
	 */
	private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, revision.getDirectoryName(),
				potentiallyEditedFile));
		File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				previousRevision.getDirectoryName(), potentiallyEditedFile));

		// Both files are read fully into memory to compare them; a read failure on either side
		// raises a RepositoryException.
		return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
	}

	/**
	 * Return the contents of a {@code file} as a byte array
	 */
	private static byte[] getFileContents(File file) throws RepositoryException {
		try {
			return FileSystemUtils.readFileBinary(file);
		} catch (IOException e) {
			throw new RepositoryException(
					"The file " + file.getAbsolutePath() + "could not be read from the filesystem.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		// The file list is copied into a set, so duplicate names collapse.
		return new HashSet<>(getFilesToInclude(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, getStoredCommit(revision.getRevision()).getDirectoryName())));
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		MultiVersionFileSystemCommit dir = getStoredCommit(revision.getRevision());
		// This author and message format matches what createChangeset stores, and the message
		// reads "null" when there is no message file.
		return new Pair<>("Melnevo", "File system import/update " + dir.getCommitMessage());
	}
}
