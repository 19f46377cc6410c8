package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitRepositoryInfoDumper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/**
 * Base class for development and debugging utilities exposing Git functionality. It provides a simple command line
 * interface for configuring the git repository and extracting the repository commits for further processing.
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/** Branch includes and excludes. */
	protected final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();

	/** The name of default branch. */
	protected String defaultBranchName = "master";

	/** The path to the repository to load. */
	protected URI repositoryPath;

	/**
	 * The options for the git info store.
	 */
	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	/** Sets the path to the repository to load. */
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				this.repositoryPath = new File(path).toURI();
				return;
			}
			this.repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			// Invalid input fails the assertion, and repositoryPath keeps its earlier value.
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	/** Sets the name of default branch */
	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Adds a branch include pattern */
	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		this.branchIncludesExcludes.addIncludePattern(pattern);
	}

	/** Adds a branch exclude pattern */
	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		this.branchIncludesExcludes.addExcludePattern(pattern);
	}

	/** Creates the {@link GitRepositoryConnection} to the Git repository loaded in this tool */
	protected GitRepositoryConnection createGitRepositoryConnection() throws RepositoryException, StorageException {
		// printUsageAndExit is expected to end the process; otherwise the connection would be
		// built with a null path.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}

		// Fixed placeholder values suited to a local debugging tool, with empty file patterns and
		// the info store taken from the command-line options.
		return new GitRepositoryConnection("test", this.defaultBranchName, new IncludeExcludeAntPatternSupport(),
				new IncludeExcludeAntPatternSupport(),
				"", "", true, this.branchIncludesExcludes, this.repositoryPath, "", "", null, "project",
				gitInfoStoreOptions.getGitInfoIndex(), false, 10, Optional.empty());
	}

	/** Expands the {@link GitRepositoryConnection}'s commit tree */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean adjustTimeStamps)
			throws StorageException, RepositoryException {
		// An in-memory store keeps the tool from writing to any persistent index.
		CommitTree commitTreeIndex = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTreeIndex);

		if (adjustTimeStamps) {
			// Adjustment runs on the whole expanded tree and works in its own throwaway in-memory
			// index.
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore())).adjustTimestamps(commitTreeIndex.getAllNodes());
		}

		return commitTreeIndex;
	}
}
