package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitRepositoryInfoDumper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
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
 * Base class for SolmeRio command line utilities that allow to test the reuse of the main {@link GitRepositoryConnection}
 * (e.g. by performing a dry run of the incremental import).
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/** The branch include and exclude patterns */
	protected final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();

	/** The important branch patterns */
	private final PatternList importantBranches = new PatternList();

	/** The default branch name */
	protected String defaultBranchName = "master";

	/** The repository path */
	protected URI repositoryPath;

	/** The git info import options */
	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	/** Sets the repository path */
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				repositoryPath = new File(path).toURI();
				return;
			}
			repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			// Fails through CCSMAssert instead of throwing, since option setters cannot declare
			// checked exceptions.
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	/** Sets the default branch name */
	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Adds an important branch */
	@Option(longName = "important", description = "adds an important branch pattern")
	public void addImportantBranch(String pattern) {
		importantBranches.add(Pattern.compile(pattern));
	}

	/** Adds a branch include */
	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}

	/** Adds a branch exclude */
	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}

	/** Creates a new {@link GitRepositoryConnection} */
	protected GitRepositoryConnection createGitRepositoryConnection() throws RepositoryException, StorageException {
		// printUsageAndExit is expected to end the process; otherwise the connection would be
		// built with a null path.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}

		// Fixed values suited to a local dry run: connection id "test", empty file patterns and
		// credentials, project "project", and a limit of 10.
		return new GitRepositoryConnection("test", defaultBranchName, new IncludeExcludeAntPatternSupport(),
				new IncludeExcludeAntPatternSupport(), "", "", true, branchIncludesExcludes, importantBranches,
				repositoryPath, "", "", null, "project", gitInfoStoreOptions.getGitInfoIndex(), false, 10,
				Optional.empty());
	}

	/**
	 * Expand the commit tree for a git repository connection
	 *
	 * @param adjustTimeStamps
	 *            if set to true, adjusts timestamps of commits to the greatest chronological value so far (this ensures
	 *            an incremental index will not skip any commits).
	 */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean adjustTimeStamps)
			throws StorageException, RepositoryException {
		// The in-memory store gives each call a fresh, empty tree, so the expansion always starts
		// from scratch and nothing persists between runs.
		CommitTree commitTreeIndex = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTreeIndex);

		// Adjustment happens after expansion so it covers every node that was just added.
		if (adjustTimeStamps) {
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore()))
					.adjustTimestamps(commitTreeIndex.getAllNodes());
		}

		return commitTreeIndex;
	}
}
