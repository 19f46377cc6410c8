// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.ISvnRepositoryView (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The view of an SVN connection on its repository: log entries, files and contents, with paths relative to the
 * connection's location (in branching mode starting with "trunk/" or the branches directory).
 */
public interface ISvnRepositoryView extends Closeable {

	/** Decides whether a (relative) path is analyzed. */
	@FunctionalInterface
	interface IPathPredicate {

		/** Returns whether the path is analyzed. */
		boolean test(String path) throws RepositoryException;
	}

	/** Returns the names of the directories directly in the directory (relative path) at the head revision. */
	List<String> listDirectories(String path) throws RepositoryException;

	/** Returns the commit time of the first revision of the path (e.g. of a branch directory), or -1 if unknown. */
	long getFirstCommitTimestamp(String path);

	/** Returns the log entry of the revision (a revision as the commit tree names it), or {@code null}. */
	SvnChangeEntry getLogEntry(String revision) throws RepositoryException;

	/**
	 * Returns (oldest first) at most maxCount log entries of revisions committed at or after the timestamp and the
	 * start timestamp.
	 */
	List<SvnChangeEntry> getNextLogEntries(long timestamp, long startTimestamp, int maxCount)
			throws RepositoryException;

	/** Returns for each path (relative) the commit time of its latest change (-1 if it does not exist). */
	Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException;

	/** Returns the client manager (for merge info) of the repository. */
	SVNClientManager getClientManager();

	/** Returns the revision (as the commit tree names it) of the revision number of the main repository. */
	String resolveMainRepositoryRevision(long revision);

	/** Returns the analyzed files (relative paths) below the directory (relative path) in the revision. */
	Set<String> crawl(String path, String revision) throws RepositoryException;

	/** Returns the contents of the files (relative paths) in the revision. */
	List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException;
}
