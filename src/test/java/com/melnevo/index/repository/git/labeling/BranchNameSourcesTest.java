package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests where {@link GitBranchLabeler}'s labels come from besides branch refs: {@link MergeMessageParser} names a
 * merged branch that was deleted, and {@link PathBuildingBranchLabeler} leaves out Gerrit change branches
 * ({@link com.melnevo.index.repository.git.gerrit.GerritUtils#isGerritBranch(String)}).
 */
class BranchNameSourcesTest {

	@TempDir
	File repositoryDir;

	private Git git;

	/** Commits (completing a merge in progress, if any) at the given hour of 2024-01-01 (UTC). */
	private String commit(String message, int hour) throws Exception {
		// Fixed times one hour apart make the commit time order (c1, h1, c2, m) certain, and the
		// labeler prints in that order.
		PersonIdent ident = new PersonIdent("dev", "dev@example.com",
				Instant.parse("2024-01-01T00:00:00Z").plusSeconds(hour * 3600L), ZoneOffset.UTC);
		return git.commit().setMessage(message).setAllowEmpty(true).setAuthor(ident).setCommitter(ident).call()
				.getName();
	}

	/**
	 * main c1 - c2 - m, where m merges hotfix (c1 - h1) and hotfix is then deleted; a Gerrit change branch g1 is on
	 * top of m.
	 */
	@Test
	void mergedBranchIsNamedFromMessageAndGerritBranchIsLeftOut() throws Exception {
		git = Git.init().setDirectory(repositoryDir).setInitialBranch("main").call();
		String c1 = commit("c1", 1);
		git.checkout().setCreateBranch(true).setName("hotfix").call();
		String h1 = commit("h1", 2);
		git.checkout().setName("main").call();
		String c2 = commit("c2", 3);
		git.merge().include(git.getRepository().resolve("hotfix")).setCommit(false)
				.setFastForward(FastForwardMode.NO_FF).call();
		String m = commit("Merge branch 'hotfix' into main", 4);
		// Once hotfix is deleted, no ref names h1, so its "hotfix" label can only come from m's
		// message.
		git.branchDelete().setBranchNames("hotfix").setForce(true).call();
		// This name counts as a Gerrit change branch, so g1 must be absent from the output.
		git.checkout().setCreateBranch(true).setName("gerrit-change-12/1").call();
		commit("g1", 5);
		git.checkout().setName("main").call();

		// main prints to System.out, which is captured here and restored in the finally block even
		// if main throws.
		PrintStream originalOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			GitBranchLabeler.main(new String[] { "-r", repositoryDir.getAbsolutePath(), "-d", "main" });
		} finally {
			System.setOut(originalOut);
		}
		List<String> lines = out.toString(StandardCharsets.UTF_8).lines()
				.filter(line -> !line.isEmpty() && !line.startsWith("Processing took")).toList();
		// The list holds c1, h1, c2 and m only, with nothing for g1.
		assertEquals(List.of("main:" + c1, "hotfix:" + h1, "main:" + c2, "main:" + m), lines);
	}
}
