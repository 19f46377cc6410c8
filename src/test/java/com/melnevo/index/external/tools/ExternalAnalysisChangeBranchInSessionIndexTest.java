/*
 * Checks the tool that moves and deletes upload sessions by branch. The test fills an in-memory
 * session index with one session per branch, writes the raw store into a backup through the
 * fixture, and runs the tool with one branch mapping and one branch to delete. It then reopens the
 * new backup's store with the same compressing wrapper and compares each session's commit, paths
 * and id lookup.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link ExternalAnalysisChangeBranchInSessionIndex#main(String[])} on a backup with three upload sessions. */
class ExternalAnalysisChangeBranchInSessionIndexTest {

	@TempDir
	File tempDir;

	/**
	 * Sessions of a mapped branch move with their data, those of a deleted branch go, others stay; each written session
	 * is found again by its commit, as the upload integration looks it up.
	 */
	@Test
	void movesAndDeletesSessionsByBranch() throws Exception {
		IStore store = new InMemoryStore();
		Map<String, String> sessionIds = new HashMap<>();
		// The index works on a compressing wrapper while the backup receives the raw store, so the
		// stored contents are compressed; reading the output back uses the same wrapping.
		ExternalAnalysisImportSessionIndex index = new ExternalAnalysisImportSessionIndex(new CompressingStore(store));
		for (String branch : List.of("old", "keep", "gone")) {
			// All three sessions share timestamp 1000, user, message and partition, so only the
			// branch tells them apart.
			ExternalAnalysisSessionInfo session = index.createSessionInfoForCommit(new CommitDescriptor(branch, 1000),
					"user", "upload", "unit", false);
			// The ids are kept to check that the moved session keeps its id under its new commit.
			sessionIds.put(branch, session.getSessionId());
			// Each path starts with the branch name, so after the move "old/A.java" under "new"
			// shows that the data moved unchanged.
			index.insertImportInfos(session, new ExternalAnalysisImportInfos(
					new ExternalAnalysisImportInfoMetrics(branch + "/A.java", new PairList<String, Serializable>())));
		}
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-session", store);

		// "-c old:new" maps branch old to new, and "-d gone" deletes the sessions of branch gone.
		ExternalAnalysisChangeBranchInSessionIndex.main(new String[] { "-f", backup.getPath(), "-c", "old:new", "-d",
				"gone" });

		ExternalAnalysisImportSessionIndex result = new ExternalAnalysisImportSessionIndex(
				new CompressingStore(BackupFixture.readNewBackupStore(tempDir, "external-analysis-session")));
		// Each session becomes "commit paths" and the list is sorted, so the order the index
		// returns sessions in does not matter.
		List<String> sessions = result.getAllSessionInfos().extractSecondList().stream()
				.map(session -> session.getCommit() + " " + sessionPaths(result, session)).sorted()
				.collect(Collectors.toList());
		assertEquals(List.of("keep:1000 [keep/A.java]", "new:1000 [old/A.java]"), sessions);
		// Looking up the new commit must give the id the session had on the old branch.
		assertEquals(sessionIds.get("old"), result.getSessionIdByCommit(new CommitDescriptor("new", 1000)));
		assertEquals(sessionIds.get("keep"), result.getSessionIdByCommit(new CommitDescriptor("keep", 1000)));
	}

	private static List<String> sessionPaths(ExternalAnalysisImportSessionIndex index,
			ExternalAnalysisSessionInfo session) {
		try {
			// The call throws checked exceptions, which the stream lambda cannot, so they are
			// rethrown as test failures.
			return index.getUniformPathsInSession(session);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
