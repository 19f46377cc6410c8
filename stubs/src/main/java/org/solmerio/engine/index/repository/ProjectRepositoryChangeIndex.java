// Stand-in for the host engine's org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The changes of all repositories of a project: each file change (key {@code c:<path>:<commit>}) and, per repository,
 * the commits of its commit tree (key {@code t:<repository>}).
 */
@Index(name = "project-repository-changes")
public class ProjectRepositoryChangeIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Stores the file changes. */
	public void addChangedFiles(List<RepositoryChangeEntry> changes) throws StorageException {
		for (RepositoryChangeEntry change : changes) {
			store.putWithString("c:" + change.getUniformPath() + ":" + change.getCommit(),
					StorageUtils.serialize(change));
		}
	}

	/** Stores the commits of the commit tree of the repository, replacing those stored for it before. */
	public void mergeCommitTree(CommitTree commitTree, String repositoryKey) throws StorageException {
		ArrayList<CommitDescriptor> commits = new ArrayList<>();
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			commits.add(node.getAdjustedCommitDescriptor());
		}
		store.putWithString("t:" + repositoryKey, StorageUtils.serialize(commits));
	}
}
