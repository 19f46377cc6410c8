/*
 * Builds a small git repository with JGit, has a GitRepositoryConnection expand its commit tree
 * into a git info index, exports that index's backing store to a file, then runs the dumper's main
 * on the file and checks what it prints. The info index writes through a CompressingStore into
 * rawStore, and rawStore itself is what gets exported, so the dumper is fed the compressed form.
 * Standard output is swapped for an in-memory stream around the main call and restored in a
 * finally block.
 */
package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Runs {@link GitRepositoryInfoDumper#main(String[])} on a git info store as a repository expansion leaves it. */
class GitRepositoryInfoDumperTest {

	/**
	 * JUnit creates a fresh directory per test and deletes it afterwards; it holds both the
	 * repository and the exported store file.
	 */
	@TempDir
	File tempDir;

	/** The labels that expanding the repository stored are printed as "branch commit", ordered by branch. */
	@Test
	void dumpsStoredBranchLabels() throws Exception {
		// Author and committer are not set here, so commit times come from the clock; the expected
		// output does not depend on them.
		File repositoryDir = new File(tempDir, "repo");
		Git git = Git.init().setDirectory(repositoryDir).setInitialBranch("main").call();
		String c1 = git.commit().setMessage("c1").setAllowEmpty(true).call().getName();
		// The feature branch starts at c1 and gets f1, while main stays at c1, which is why the
		// expected labels are main at c1 and feature at f1.
		git.checkout().setCreateBranch(true).setName("feature").call();
		String f1 = git.commit().setMessage("f1").setAllowEmpty(true).call().getName();

		// The index is compressed on disk, so a backup holds the raw (compressed) store.
		IStore rawStore = new InMemoryStore();
		// Only the info index is backed by rawStore; the rollback index gets a separate in-memory
		// store and is not exported.
		GitRepositoryConnection connection = new GitRepositoryConnection("test", "main",
				new IncludeExcludeAntPatternSupport(), new IncludeExcludeAntPatternSupport(), "", "", true,
				new IncludeExcludeRegexSupport(), new PatternList(), repositoryDir.toURI(), "", null, "",
				InternalProjectId.create(), new GitRepositoryInfoIndex(new CompressingStore(rawStore)),
				new PostponedRollbackIndex(new InMemoryStore()), false, 10, Optional.empty());
		// The tree comes from an empty in-memory commit tree index; the labels the assertion
		// expects are stored in rawStore during this call.
		connection.expandCommitTree(new CommitTreeIndex(new InMemoryStore()).loadTree());
		File storeFile = new File(tempDir, "git-repository-infos");
		// The try-with-resources closes and flushes the stream before the dumper opens the same
		// file below.
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(storeFile.toPath()))) {
			StorageUtils.exportStore(rawStore, out);
		}

		// The replacement PrintStream autoflushes and uses UTF-8, matching the decoding of the
		// captured bytes in the assertion.
		PrintStream originalOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		// The finally block puts the real System.out back even if main throws, so later tests
		// print normally.
		try {
			GitRepositoryInfoDumper.main(new String[] { "--git-info-store", storeFile.getPath() });
		} finally {
			System.setOut(originalOut);
		}
		// trim drops the trailing newline so the split yields no empty last element; feature sorts
		// before main, giving the expected order.
		assertEquals(List.of("feature " + f1, "main " + c1),
				List.of(output.toString(StandardCharsets.UTF_8).trim().split("\n")));
	}
}
