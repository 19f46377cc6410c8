/*
 * Treats a base directory whose subdirectories each hold one checkout as a repository with one
 * commit per subdirectory. The constructor reads every revision directory and its optional
 * commitMessage.txt, groups the commits by branch and sorts each branch. expandCommitTreeNodes
 * adds unseen commits to the commit tree in timestamp order, with parents taken from explicit
 * parent commits or from the branch predecessor. getChangeSet, crawl, getContent and
 * getAuthorAndCommitMessage map revision strings back to stored commits and read from their
 * directories. Changes are found by comparing the included file lists and the byte contents
 * against the predecessor commit.
 */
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
import java.util.Optional;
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

/** Repository connection to a file system base directory with sub directories containing multiple revisions. */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The commits in this file system repository, grouped by their branch name. */
	private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();

	/** File system path of the base directory containing all the revision checkouts, normalized for directory comparison. */
	private final String normalizedBaseDirectoryPath;
	/**
	 * Source of the file system access option that each scanned file must pass in
	 * getFilesToInclude.
	 */
	private  final ServerOptionIndex serverOptionIndex;

	private static final String COMMIT_MESSAGE_FILE_NAME = "commitMessage.txt";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor */
	public MultiVersionFileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			File baseDirectory, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport, ServerOptionIndex serverOptionIndex)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.serverOptionIndex = serverOptionIndex;

		try {
			// Canonical path plus normalized separators gives one stable string that all later
			// path concatenation starts from; it is also what getLocationDescription reports.
			normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
		} catch (IOException e) {
			throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
		}

		// Each revision directory becomes one commit, built with the default branch name; the
		// commit's own branch name is the grouping key.
		for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			String commitMessage = readCommitMessage(baseDirectory, directoryName);
			MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directoryName, defaultBranchName, commitMessage);
			commits.add(commit.getBranchName(), commit);
		}

		// sort the revisions of each branch
		for (String branchName : commits.getKeys()) {
			// Natural order of the commits; getPredecessorCommit takes the element before a commit
			// in this list, so this sort decides each commit's implicit parent.
			Collections.sort(commits.getCollection(branchName));
		}
	}

	/**
	 * Reads the custom commit message stored in the given revision directory, or returns null if there is none.
	 */
	private String readCommitMessage(File baseDirectory, String directoryName) {
		// Resolves base/directoryName/commitMessage.txt.
		File file = new File(baseDirectory.toPath().resolve(directoryName).resolve(COMMIT_MESSAGE_FILE_NAME).toUri());
		if (file.exists()) {
			try {
				return Files.readString(file.toPath());
			} catch (IOException e) {
				// A read failure is logged and then treated like a missing file, so the commit
				// still loads without a custom message.
				LOGGER.error("Unable to read commit message in directory " + directoryName + ". Skipping custom commit message", e);
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The revision is the revision string of a commit ({@code [<branch>:]<timestamp>}) or the name of its revision
	 * directory; its timestamp is part of the name.
	 */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Linear scan over all branches, first match wins; a revision may be given either as the
		// commit's revision string or as its raw directory name.
		for (MultiVersionFileSystemCommit commit : commits.getValues()) {
			if (commit.getRevision().equals(revision) || commit.getDirectoryName().equals(revision)) {
				return Optional.of(commit.getTimestamp());
			}
		}
		// An unknown revision yields empty rather than an exception.
		return Optional.empty();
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
		// Revisions already in the tree are collected so that repeated expansion only adds commits
		// not yet present.
		Set<String> knownRevisions = new HashSet<>(
				CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));

		// Sorting across all branches by timestamp adds older commits before newer ones, so a
		// parent usually enters the tree before its children.
		List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.sort(commits.getValues(),
				Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp));
		for (MultiVersionFileSystemCommit commit : allCommits) {
			// Commits on branches that are neither included nor the default branch never enter the
			// tree.
			if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
				// skip branches if they are not supported
				continue;
			}

			String revision = commit.getRevision();
			if (knownRevisions.contains(revision)) {
				continue;
			}

			commitTree.addNode(new CommitTreeRevision(revision, commit.getBranchName()), commit.getTimestamp(),
					getParentRevisions(commit));
		}
		// Reports full expansion on every call, because every commit was already read from the
		// directory scan in the constructor.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	/**
	 * Returns the parent revisions of the given commit: its additional parent commits on included branches if it has
	 * any, otherwise its predecessor commit (if one exists).
	 */
	private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit) throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();
		// Explicit parents replace the branch predecessor entirely; only a commit without them
		// falls back to the previous commit on its branch.
		if (additionalCommits.isEmpty()) {
			MultiVersionFileSystemCommit parentCommit = getPredecessorCommit(commit);
			if (parentCommit != null) {
				parentRevisions.add(new CommitTreeRevision(parentCommit.getRevision(), parentCommit.getBranchName()));
			}
		} else {
			for (int i = 0; i < additionalCommits.size(); i++) {
				String branchName = additionalCommits.getFirst(i);
				// Parents on branches that are not included are dropped, so a merge commit can end
				// up with fewer parents, or with none.
				if (isBranchNameIncludedOrDefaultBranch(branchName)) {
					// Builds the revision string in the [<branch>:]<timestamp> form, e.g. branch
					// feature and timestamp 1000 give feature:1000.
					String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
					parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
				}
			}
		}
		return parentRevisions;
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, commit.getDirectoryName());
		return createChangeset(commit, revisionPath);
	}

	private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
		// A commit built from the revision string serves only as a lookup key; indexOf relies on
		// the commit's equals to find the stored instance, which carries the directory name and
		// message.
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision, defaultBranchName);
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(commit.getBranchName());
		int index = branchCommits.indexOf(commit);
		if (index < 0) {
			// Thrown for revisions whose branch list has no matching commit, so callers never
			// receive a commit without a directory.
			throw new RepositoryException("Could not resolve directory for revision " + revision);
		}
		return branchCommits.get(index);
	}

	/**
	 * Creates a changeset of the given revision by comparing its files with those of the predecessor revision.
	 */
	private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
			throws RepositoryException {
		// The author is always the fixed name "Melnevo", and a null commit message is appended
		// as text.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				revision.toCommitDescriptor(), "Melnevo", "File system import/update " + revision.getCommitMessage(), codePatternSupport, 0);

		List<String> filesToInclude = getFilesToInclude(revisionPath);
		// Files of this revision must be scanned first; the predecessor is scanned inside the
		// append step with the same patterns, so both lists are comparable.
		appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);

		return repositoryChangeset;
	}

	/**
	 * Returns all files in the directory that should be included.
	 * 
	 * @return A {@link List} of paths relative to the repository base.
	 */
	private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
		// The code include and exclude patterns are copied to arrays in the form the Ant scanner
		// takes.
		String[] includePatterns = CollectionUtils.toArray(codePatternSupport.getIncludePatterns(), String.class);
		String[] excludePatterns = CollectionUtils.toArray(codePatternSupport.getExcludePatterns(), String.class);

		try {
			Path revisionDirectory = Paths.get(revisionPath);
			String[] files = AntPatternDirectoryScanner.scan(revisionPath, true, includePatterns, excludePatterns);
			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			for (String filename : files) {
				Path filePath = revisionDirectory.resolve(filename);
				// Every scanned file must pass the access check, and any failure propagates, so
				// one rejected file fails the whole scan instead of being skipped.
				filesystemAccessOption.validateRepositoryAccess(filePath);
			}
			// Separators are normalized so that the same file gets the same string in every
			// revision, which the set operations in addChangeTypes depend on.
			return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
		}
	}

	/**
	 * Finds the previous revision and adds the changes between it and the given revision to the changeset.
	 */
	private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision, List<String> filesToInclude,
			RepositoryChangeSet repositoryChangeset) throws RepositoryException {
		MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
		// getPredecessorCommit returns null for the first commit of a branch without explicit
		// parents; then all files count as added.
		List<String> previousRevisionFilesToInclude = previousRevision == null ? Collections.emptyList() : getFilesToInclude(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));
		// With no predecessor the previous list is empty, so every included file is reported as
		// ADD and no contents are compared.
		addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude, previousRevision);
	}

	/**
	 * Returns the commit before this one in its sorted branch list, e.g. for branch commits t1,
	 * t2, t3 the predecessor of t2 is t1. For the first commit of a branch, or one not found
	 * there, it returns the first explicit parent, looked up through getStoredCommit. Without
	 * explicit parents it returns null.
	 */
	private MultiVersionFileSystemCommit getPredecessorCommit(MultiVersionFileSystemCommit revision) throws RepositoryException {
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(revision.getBranchName());
		int index = branchCommits.indexOf(revision);
		if (index > 0) {
			return branchCommits.get(index - 1);
		} else if (!revision.getAdditionalParentCommits().isEmpty()){
			return getStoredCommit(revision.getAdditionalParentCommits().getFirst(0) + ":"
					+ revision.getAdditionalParentCommits().getSecond(0));
		} else {
			return null;
		}
	}

	/**
	 * Adds a change type and details for each difference between the two provided revisions.
	 */
	private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
			MultiVersionFileSystemCommit revision, List<String> previousRevisionFilesToInclude,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		// Example: previous files {a, b} and current files {b, c} give c as ADD, a as DELETE, and
		// b as EDIT only if its bytes differ.
		for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
			repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
		}

		for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
			repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
		}

		for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
			// Only files present in both revisions reach this point, so both paths below exist in
			// the scans.
			if (hasChanged(commonFile, revision, previousRevision)) {
				repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
			}
		}
	}

	/**
	 * Compares the (binary) file contents.
	 */
	private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				revision.getDirectoryName(), potentiallyEditedFile));
		File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				previousRevision.getDirectoryName(), potentiallyEditedFile));
		// Both files are read fully into memory and compared byte by byte, so equal timestamps or
		// sizes alone never count as unchanged.
		return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
	}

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
		// The path is taken relative to the revision directory resolved from the stored commit; an
		// unknown revision fails in getStoredCommit before any read.
		return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		// Applies the same patterns and access checks as change detection, so crawl reports
		// exactly the files that changesets can contain.
		return new HashSet<>(getFilesToInclude(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName())));
	}

	/** @return author and commit message of the given revision. */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		// Matches the author and message used in createChangeset, so both views of a commit agree.
		return new Pair<>("Melnevo", "File system import/update " + commit.getCommitMessage());
	}

}
