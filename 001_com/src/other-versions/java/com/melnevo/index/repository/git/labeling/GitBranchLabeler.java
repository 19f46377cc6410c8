/*
 * Prints every node of a Git repository's expanded commit tree, ordered by original commit
 * timestamp, and then the elapsed time in seconds. The -p option sets showParents, which makes
 * formatNodeForOutput add each node's parent revisions below its own revision.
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
import org.solmerio.lib.commons.options.Option;

/** Command line tool that prints the expanded commit tree of a Git repository. */
public class GitBranchLabeler extends GitCommandLineToolBase {

	/**
	 * Stays false unless the -p option handler below is called, so by default only revisions are
	 * printed.
	 */
	private boolean showParents = false;

	@Option(shortName = 'p', longName = "parents", description = "Shows commit parents in the output")
	public void showParents() {
		this.showParents = true;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {

		GitRepositoryConnection repositoryConnection = createGitRepositoryConnection();
		Stopwatch watch = Stopwatch.createStarted();

		CommitTree commitTree = expandCommitTree(repositoryConnection, false);
		// Sorting by original timestamp lists nodes oldest first, whatever order getAllNodes
		// returns them in.
		commitTree.getAllNodes().stream()
				.sorted(Comparator.comparing(CommitTreeNode::getOriginalTimestamp)).map(this::formatNodeForOutput)
				.forEach(System.out::println);

		// Dividing by 1000.0 rather than 1000 keeps the fraction, so 1534 ms prints as 1.534 sec
		// instead of 1.
		System.out.println("Processing took " + watch.elapsed().toMillis() / 1000.0 + " sec");
	}

	private String formatNodeForOutput(CommitTreeNode node) {
		String output = node.getRevision().toString();
		if (showParents) {
			// Each parent goes on its own line with two leading spaces. A node with no parents
			// joins to an empty string, so its revision is followed by a blank line.
			output += "\n" +
					node.getParentRevisions().stream().map(parent -> "  " + parent.toString())
							.collect(Collectors.joining("\n"));
		}
		return output;
	}

	/** Main method. */
	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		execute(GitBranchLabeler::new, args);
	}

}
