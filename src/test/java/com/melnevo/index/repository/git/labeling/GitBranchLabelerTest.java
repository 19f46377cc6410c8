package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link GitBranchLabeler#main(String[])} on a small repository: main c1 - c2, feature branched off c1 with f1,
 * release/1 branched off c2 with r1 (commit times in this order: c1, f1, c2, r1).
 */
class GitBranchLabelerTest {

	@TempDir
	File repositoryDir;

	private Git git;
	private String c1;
	private String f1;
	private String c2;
	private String r1;

	@BeforeEach
	void createRepository() throws Exception {
		git = Git.init().setDirectory(repositoryDir).setInitialBranch("main").call();
		c1 = commit("c1", 1);
		git.branchCreate().setName("feature").call();
		git.checkout().setName("feature").call();
		f1 = commit("f1", 2);
		git.checkout().setName("main").call();
		c2 = commit("c2", 3);
		git.branchCreate().setName("release/1").call();
		git.checkout().setName("release/1").call();
		r1 = commit("r1", 4);
		git.checkout().setName("main").call();
	}

	/** Commits an empty change at the given hour of 2024-01-01 (UTC). */
	private String commit(String message, int hour) throws Exception {
		PersonIdent ident = new PersonIdent("dev", "dev@example.com",
				Instant.parse("2024-01-01T00:00:00Z").plusSeconds(hour * 3600L), ZoneOffset.UTC);
		RevCommit commit = git.commit().setMessage(message).setAllowEmpty(true).setAuthor(ident).setCommitter(ident)
				.call();
		return commit.getName();
	}

	/** Runs the labeler's main on the repository and returns its output lines (without the timing line). */
	private List<String> runLabeler(String... options) {
		// Every run gets "-r <repository>" first, followed by the caller's options.
		String[] args = new String[options.length + 2];
		args[0] = "-r";
		args[1] = repositoryDir.getAbsolutePath();
		System.arraycopy(options, 0, args, 2, options.length);
		PrintStream originalOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			GitBranchLabeler.main(args);
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.setOut(originalOut);
		}
		// The timing line is dropped because its duration differs between runs.
		return Arrays.stream(out.toString(StandardCharsets.UTF_8).split("\n"))
				.filter(line -> !line.isEmpty() && !line.startsWith("Processing took")).collect(Collectors.toList());
	}

	/** Each commit is labeled with its branch, in commit time order; the shared history goes to the default branch. */
	@Test
	void labelsCommitsWithBranchesAndParents() {
		// With -p, each commit line is followed by indented lines naming its parents, e.g. "
		// main:c1" under f1 and c2. c1 has no parent, so no line follows it.
		assertEquals(List.of("main:" + c1, "feature:" + f1, "  main:" + c1, "main:" + c2, "  main:" + c1,
				"release/1:" + r1, "  main:" + c2), runLabeler("-d", "main", "-p"));
	}

	/** Excluded branches are left out; includes keep only matching branches, but never drop the default branch. */
	@Test
	void branchIncludesAndExcludes() {
		// Excluding feature drops f1 only; c1 still belongs to main.
		assertEquals(List.of("main:" + c1, "main:" + c2, "release/1:" + r1),
				runLabeler("-d", "main", "-x", "feature"));
		// "feat.*" keeps feature and the default branch main, so release/1's r1 disappears.
		assertEquals(List.of("main:" + c1, "feature:" + f1, "main:" + c2),
				runLabeler("-d", "main", "-i", "feat.*"));
	}

	/** The default branch claims the history it shares with other branches. */
	@Test
	void defaultBranchClaimsSharedHistory() {
		// With feature as the default branch, it takes c1, the commit it shares with main.
		assertEquals(List.of("feature:" + c1, "feature:" + f1, "main:" + c2, "release/1:" + r1),
				runLabeler("-d", "feature"));
	}

	/** Of two branches on the same commit, the important one labels it (otherwise the name order decides). */
	@Test
	void importantBranchWinsSharedCommit() throws Exception {
		// alpha and release/1 both point at r1, the fourth output line (index 3). Without
		// --important, "alpha" comes first by name.
		git.branchCreate().setName("alpha").setStartPoint(r1).call();
		assertEquals("alpha:" + r1, runLabeler("-d", "main").get(3));
		assertEquals("release/1:" + r1, runLabeler("-d", "main", "--important", "rel.*").get(3));
	}
}
