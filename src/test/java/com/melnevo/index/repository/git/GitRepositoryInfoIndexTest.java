package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Expands a repository (main c1, feature f1 branched off c1) through a {@link GitRepositoryConnection} that keeps
 * its labels and expansion state in a {@link GitRepositoryInfoIndex}, as the Git labelling tools do.
 */
class GitRepositoryInfoIndexTest {

	@TempDir
	File repositoryDir;

	private final GitRepositoryInfoIndex infoIndex = new GitRepositoryInfoIndex(new InMemoryStore());

	private String c1;

	private String f1;

	@BeforeEach
	void createRepository() throws Exception {
		Git git = Git.init().setDirectory(repositoryDir).setInitialBranch("main").call();
		c1 = git.commit().setMessage("c1").setAllowEmpty(true).call().getName();
		git.checkout().setCreateBranch(true).setName("feature").call();
		f1 = git.commit().setMessage("f1").setAllowEmpty(true).call().getName();
	}

	private GitRepositoryConnection connect(String defaultBranch) throws Exception {
		return new GitRepositoryConnection("test", defaultBranch, new IncludeExcludeAntPatternSupport(),
				new IncludeExcludeAntPatternSupport(), "", "", true, new IncludeExcludeRegexSupport(), new PatternList(),
				repositoryDir.toURI(), "", null, "", InternalProjectId.create(), infoIndex,
				new PostponedRollbackIndex(new InMemoryStore()), false, 10, Optional.empty());
	}

	/** Unchanged refs skip the next expansion; a rollback keeps the labels but makes the next expansion run. */
	@Test
	void rollbackForcesNextExpansion() throws Exception {
		GitRepositoryConnection connection = connect("main");
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		assertTrue(connection.expandCommitTreeNodes(tree).hasPerformedActualWork());
		// the first expansion of the filled tree stores the digest of the refs, the next one finds it unchanged
		assertTrue(connection.expandCommitTreeNodes(tree).hasPerformedActualWork());
		assertFalse(connection.expandCommitTreeNodes(tree).hasPerformedActualWork());

		infoIndex.performRollback(Map.of("main", 0L));
		assertEquals(Map.of(c1, "main", f1, "feature"), infoIndex.getBranchNamesByCommitName());
		assertTrue(connection.expandCommitTreeNodes(tree).hasPerformedActualWork());
	}

	/** A new default branch drops the labels stored for the old one, so the shared history is labelled anew. */
	@Test
	void changedDefaultBranchClearsLabels() throws Exception {
		connect("main").expandCommitTree(new CommitTreeIndex(new InMemoryStore()).loadTree());
		connect("feature").expandCommitTree(new CommitTreeIndex(new InMemoryStore()).loadTree());

		assertEquals(Map.of(c1, "feature", f1, "feature"), infoIndex.getBranchNamesByCommitName());
		assertEquals(Optional.of("feature"), infoIndex.getPreviousDefaultBranchName());
	}

	/** A commit whose parent is not the latest node of its branch in the tree is added to the tree once. */
	@Test
	void commitAfterOlderParentIsAddedOnce() throws Exception {
		Git git = Git.open(repositoryDir);
		git.checkout().setName("main").call();
		// c2 and c3 are older than c1, so c1 stays the latest node of main when c3 (child of c2) is added
		commitAt(git, "c2", 1000);
		String c3 = commitAt(git, "c3", 1500);
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		List<String> added = new ArrayList<>();
		ICommitTree countingTree = (ICommitTree) Proxy.newProxyInstance(ICommitTree.class.getClassLoader(),
				new Class<?>[] { ICommitTree.class }, (proxy, method, args) -> {
					if (method.getName().equals("addNode")) {
						added.add(((CommitTreeRevision) args[0]).getRevision());
					}
					return method.invoke(tree, args);
				});
		connect("main").expandCommitTreeNodes(countingTree);
		assertEquals(1, Collections.frequency(added, c3), added.toString());
	}

	private static String commitAt(Git git, String message, long seconds) throws Exception {
		PersonIdent ident = new PersonIdent("t", "t@t", Instant.ofEpochSecond(seconds), ZoneOffset.UTC);
		return git.commit().setMessage(message).setAllowEmpty(true).setAuthor(ident).setCommitter(ident).call()
				.getName();
	}
}
