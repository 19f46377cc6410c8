// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SvnChangeEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A revision of an SVN repository as a repository view sees it: its data and the changes of the (included) files, with
 * paths relative to the view's location (in branching mode starting with "trunk/" or the branches directory).
 */
public class SvnChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The revision number in the (main) repository. */
	private final long revision;

	/** The revision as used in the commit tree. */
	private final String compositeRevision;

	/** The commit time (milliseconds). */
	private final long timestamp;

	/** The committer. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** The changed files (relative paths) with how they changed. */
	private final PairList<String, RepositoryChangeInfo> affectedPaths;

	/** The branches the revision changed (also those without changed included files). */
	private final Set<String> branchNames;

	/** The directories (relative paths, without slashes at the ends) of the main repository modified (e.g. properties). */
	private final Set<String> rootRepoModifiedDirectories;

	/** Constructor. */
	public SvnChangeEntry(long revision, String compositeRevision, long timestamp, String author, String message,
			PairList<String, RepositoryChangeInfo> affectedPaths, Set<String> branchNames,
			Set<String> rootRepoModifiedDirectories) {
		this.revision = revision;
		this.compositeRevision = compositeRevision;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
		this.affectedPaths = affectedPaths;
		this.branchNames = branchNames;
		this.rootRepoModifiedDirectories = rootRepoModifiedDirectories;
	}

	/** Returns the revision number in the (main) repository. */
	public long getRevision() {
		return revision;
	}

	/** Returns the revision as used in the commit tree. */
	public String getCompositeRevision() {
		return compositeRevision;
	}

	/** Returns the commit time (milliseconds). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the committer. */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the changed files with how they changed. */
	public PairList<String, RepositoryChangeInfo> getAffectedPaths() {
		return affectedPaths;
	}

	/** Returns the changed files. */
	public List<String> getPaths() {
		return affectedPaths.extractFirstList();
	}

	/** Returns the branches the revision changed. */
	public Set<String> getBranchNames() {
		return Collections.unmodifiableSet(branchNames);
	}

	/** Returns the modified directories of the main repository. */
	public Set<String> getRootRepoModifiedDirectories() {
		return Collections.unmodifiableSet(rootRepoModifiedDirectories);
	}

	@Override
	public String toString() {
		return "r" + revision + " (" + timestamp + ", " + author + ")";
	}
}
