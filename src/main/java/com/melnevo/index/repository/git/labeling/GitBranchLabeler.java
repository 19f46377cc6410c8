/*
 * Opens a Git repository connection, expands its commit tree and prints every node's revision
 * ordered by original timestamp, each optionally followed by its parent revisions, then reports
 * the time taken. The -p option sets the flag that formatting reads.
 */
package com.melnevo.index.repository.git.labeling;

import com.google.common.base.Stopwatch;
import com.melnevo.index.repository.git.GitCommandLineToolBase;
import com.melnevo.index.repository.git.GitRepositoryConnection;

import java.util.Comparator;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Commandline util for testing branch labeling in an isolated way.
 *
 */
public class GitBranchLabeler extends GitCommandLineToolBase {

	private boolean showParents = false;


	/**
	 * Enables parent revision output
	 */
	@Option(shortName = 'p', longName = "parents", description = "Shows commit parents in the output")
	public void showParents() {
		showParents = true;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {
		GitRepositoryConnection connection = createGitRepositoryConnection();
		// Started after the connection is created, so the reported time covers tree expansion and
		// output only.
		Stopwatch watch = Stopwatch.createStarted();
		CommitTree commitTree = expandCommitTree(connection, false);

		commitTree.getAllNodes().stream()
				.sorted(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(this::formatNodeForOutput)
				.forEach(CommandLineBase::printInfo);
		// Milliseconds divided by 1000.0 gives fractional seconds, e.g. 1534 ms prints "1.534
		// sec".
		printInfo("Processing took " + watch.elapsed().toMillis() / 1000.0 + " sec");
	}

	private String formatNodeForOutput(CommitTreeNode node) {
		String output = node.getRevision().toString();
		if (showParents) {
			// Each parent goes on its own line, indented two spaces; a root commit with no parents
			// still gets a trailing newline because joining an empty stream yields "".
			output += "\n" + node.getParentRevisions().stream().map(parent -> "  " + parent.toString())
					.collect(Collectors.joining("\n"));
		}
		return output;
	}

	/**
	 * The main method.
	 */
	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		execute(GitBranchLabeler::new, args);
	}

}
