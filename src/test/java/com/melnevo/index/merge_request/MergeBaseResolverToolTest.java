package com.melnevo.index.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link MergeBaseResolverTool#main(String[])} on a small repository. */
class MergeBaseResolverToolTest {

	@TempDir
	File repositoryDir;

	private Git git;

	/**
	 * main c1 - c2 - c3 - c4, feature off c2 with f1, f2 and a merge of main (at c3): the merge base of feature into
	 * main is c3, not the fork point c2.
	 */
	@Test
	void mergeBaseFollowsMergeFromTarget() throws Exception {
		git = Git.init().setDirectory(repositoryDir).setInitialBranch("main").call();
		// Each commit gets a fixed time, an hour after a fixed start, so timestamps and the
		// expected line are reproducible.
		commit("c1", 1);
		commit("c2", 2);
		git.checkout().setCreateBranch(true).setName("feature").call();
		commit("f1", 3);
		git.checkout().setName("main").call();
		// The hash of c3 is kept for the expected output.
		String c3 = commit("c3", 4);
		git.checkout().setName("feature").call();
		commit("f2", 5);
		// No fast-forward and no commit, so commit() below records the merge with the fixed time
		// of hour 6.
		git.merge().include(git.getRepository().resolve("main")).setFastForward(MergeCommand.FastForwardMode.NO_FF)
				.setCommit(false).call();
		commit("merge main", 6);
		git.checkout().setName("main").call();
		commit("c4", 7);

		// The tool prints to System.out. It is captured and restored in finally, even if main
		// throws.
		PrintStream originalOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			MergeBaseResolverTool.main(new String[] { "-r", repositoryDir.getAbsolutePath(), "-d", "main", "--source",
					"feature" });
		} finally {
			System.setOut(originalOut);
		}
		String mergeBaseLine = out.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith("Merge base:"))
				.findFirst().orElseThrow();
		// The line holds the branch and timestamp of c3, in milliseconds at hour 4, and its hash.
		assertEquals("Merge base: main:" + Instant.parse("2024-01-01T04:00:00Z").toEpochMilli() + " " + c3,
				mergeBaseLine);
	}

	/** Commits an empty change at the given hour of 2024-01-01 (UTC). */
	private String commit(String message, int hour) throws Exception {
		// In long: hour 4 gives 14400 seconds after the start.
		PersonIdent ident = new PersonIdent("dev", "dev@example.com",
				Instant.parse("2024-01-01T00:00:00Z").plusSeconds(hour * 3600L), ZoneOffset.UTC);
		RevCommit commit = git.commit().setMessage(message).setAllowEmpty(true).setAuthor(ident).setCommitter(ident)
				.call();
		return commit.getName();
	}
}
