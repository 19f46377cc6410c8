/*
 * Provides the shared plumbing for command-line tools that build a Git commit tree. Option setters
 * collect the repository location, the default branch, important-branch patterns and branch
 * include/exclude regexes into fields. createGitRepositoryConnection turns those fields into a
 * GitRepositoryConnection, and expandCommitTree then fills a fresh in-memory commit tree from that
 * connection. Subclasses are expected to parse options before calling these two methods, in that
 * order.
 */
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
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/**
 * Base class for the command-line tools that allow for generating the commit tree, optionally
 * including time stamp adjustment.
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/**
	 * Filled by the -i and -x options and handed to every connection this class creates.
	 */
	protected final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();
	/**
	 * Receives one compiled regex for each --important option.
	 */
	private final PatternList importantBranches = new PatternList();
	protected URI repositoryPath;
	protected String defaultBranchName = "master";

	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	// #############################################################
	// Definition of Options
	// #############################################################
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				// A relative path such as "repo" becomes an absolute file URI, so later use does
				// not depend on the working directory.
				this.repositoryPath = new File(path).getAbsoluteFile().toURI();
			} else {
				this.repositoryPath = new URI(path);
			}
		} catch (URISyntaxException e) {
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@Option(longName = "important", description = "adds an important branch pattern")
	public void addImportantBranch(String pattern) {
		// The pattern is compiled as soon as the option is parsed, so an invalid regex raises
		// PatternSyntaxException during option handling.
		importantBranches.add(Pattern.compile(pattern));
	}

	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}

	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}

	protected GitRepositoryConnection createGitRepositoryConnection()
			throws org.solmerio.engine.index.shared.RepositoryException, StorageException {
		// A missing -r option is reported before any connection object is built.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}

		// Apart from the default branch, branch regex filters, important branches, repository path
		// and git info index taken from the options, every argument is fixed, and the rollback
		// index uses a new InMemoryStore.
		return new GitRepositoryConnection("test", defaultBranchName, new IncludeExcludeAntPatternSupport(),
				new IncludeExcludeAntPatternSupport(), "", "", true, branchIncludesExcludes, importantBranches,
				repositoryPath, "", null, "", InternalProjectId.create(), gitInfoStoreOptions.getGitInfoIndex(),
				new PostponedRollbackIndex(new InMemoryStore()), false, 10, Optional.empty());
	}

	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean adjustTimeStamps)
			throws org.solmerio.engine.persistence.store.StorageException, RepositoryException {
		// Each call starts from an empty tree loaded from a new in-memory index, so nothing
		// carries over between calls.
		CommitTree commitTreeIndex = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTreeIndex);
		// Timestamp adjustment runs only after expansion, because it walks all nodes of the tree
		// that expansion has just filled.
		if (adjustTimeStamps) {
			// Adjust the timestamps of all nodes of the expanded commit tree
			new AdjustAllCommits(
					new TimestampAdjustmentIndex(new org.solmerio.engine.persistence.store.mem.InMemoryStore()))
					.adjustTimestamps(commitTreeIndex.getAllNodes());
		}
		return commitTreeIndex;
	}
}
