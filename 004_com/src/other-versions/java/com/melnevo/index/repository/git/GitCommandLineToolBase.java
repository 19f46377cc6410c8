package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitRepositoryInfoDumper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/**
 * Base class for command line tool to be used with the {@link GitRepositoryConnection}. Options are only those
 * available to this connector.
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/** The include/exclude patterns for branches */
	protected final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();

	/** Branches with precedence for main developments. */
	private final PatternList importantBranches = new PatternList();

	/** The name of the default branch. */
	protected String defaultBranchName = "master";

	/** The repository path. */
	protected URI repositoryPath;

	/** Store to handle Git info. */
	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	/** Sets the repository path. */
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				this.repositoryPath = new File(path).toURI();
				return;
			}
			this.repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			// A path that still fails URI parsing after the prefix fails an assertion instead of
			// leaving repositoryPath unset.
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	/** Sets the default branch name. */
	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Adds an important branch: takes Regex input. */
	@Option(longName = "important", description = "adds an important branch pattern")
	public void addImportantBranch(String pattern) {
		// Each call compiles and adds one more pattern; an invalid regex throws at option parsing
		// time.
		importantBranches.add(Pattern.compile(pattern));
	}

	/** Adds a branch include pattern. */
	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}

	/** Adds a branch exclude pattern. */
	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}

	/**
	 * Creates the repository connection depending on the data from the given
	 * options (repositoryPath, default master and branchesIncludeExcludes).
	 */
	protected GitRepositoryConnection createGitRepositoryConnection() throws RepositoryException, StorageException {

		// Without a repository path the tool prints an error and usage, then exits instead of
		// building a connection.
		if (repositoryPath == null) {
			printError("Repository path missing!");
			printUsageAndExit();
		}

		// The builder is given the fixed name "test", the configured default branch and the
		// include/exclude patterns, and branching is always enabled.
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep
				.builder("test", defaultBranchName).withBranchPattern(branchIncludesExcludes)
				.withBranchingEnabled(true).build();

		// All indexes here are backed by fresh in-memory stores and clones go to the temp
		// directory, so nothing persists between tool runs.
		return new GitRepositoryConnection(baseParameters, importantBranches, repositoryPath, "", null,
				FileSystemUtils.getTmpDir().toPath(), InternalProjectId.create(),
				gitInfoStoreOptions.getGitInfoIndex(), new PostponedRollbackIndex(new InMemoryStore()),
				new GitBranchPointerIndex(new InMemoryStore()), false, 10, Optional.empty());
	}

	/**
	 * Prepares and expands the commit tree. If the parameter adjustTimeStamps is set to
	 * true, the time stamps will be adjusted.
	 */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean adjustTimeStamps)
			throws StorageException, RepositoryException {
		// The tree starts empty from a new in-memory index, so the connection expands every commit
		// it finds.
		CommitTree commitTreeIndex = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTreeIndex);
		if (adjustTimeStamps) {
			// Timestamp adjustment runs over all nodes only after expansion, because it needs the
			// complete tree.
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore()))
					.adjustTimestamps(commitTreeIndex.getAllNodes());
		}
		return commitTreeIndex;
	}

}
