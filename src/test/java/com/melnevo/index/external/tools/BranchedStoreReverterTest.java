/*
 * Checks the branch-reverting tool end to end: each test builds a backup zip with uploads on more
 * than one commit, runs the tool's command line with an end timestamp, and reads back the zip the
 * tool writes next to the input. The first test fills an in-memory store through the shared
 * fixture. The second goes through a full start that loads the example profile and project, writes
 * a backup with the program's own writer, and restores the tool's output into a second start. Both
 * check which commits and paths are left.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link BranchedStoreReverter#main(String[])} on a backup with uploads on two branches. */
class BranchedStoreReverterTest {

	/**
	 * JUnit gives each test a fresh directory, so the input backup and the tool's new backup never
	 * clash between tests.
	 */
	@TempDir
	File tempDir;

	/** Commits after the end timestamp are gone on every branch; the head is the last commit left. */
	@Test
	void revertsCommitsAfterEnd() throws Exception {
		IStore store = new InMemoryStore();
		BackupFixture.writeUpload(store, "main", 1000, "unit", "A.java");
		BackupFixture.writeUpload(store, "main", 2000, "unit", "A.java", "B.java");
		BackupFixture.writeUpload(store, "main", 3000, "unit", "A.java", "B.java", "C.java");
		// The dev branch's only upload lies after the end of 2000, so the whole branch is expected
		// to vanish from the output.
		BackupFixture.writeUpload(store, "dev", 2500, "unit", "D.java");
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-results", store);

		// The end is inclusive: main@2000 is kept and main@3000 is dropped.
		BranchedStoreReverter.main(new String[] { "-f", backup.getPath(), "-s", "external-analysis-results", "-e",
				"2000" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, "external-analysis-results");
		assertEquals(List.of("main@1000<-", "main@2000<-1000"), BackupFixture.commits(result));
		// Reading at 5000, past every commit, gives the head; C.java is absent because the 3000
		// upload was reverted.
		assertEquals(List.of("A.java", "B.java"),
				BackupFixture.indexAt(result, "main", 5000).getAllElementPaths("unit"));
	}

	/**
	 * On a backup the start wrote of uploads stored through the project's storage system (compressed, as the index's
	 * options say), the reverted store loads into a fresh start.
	 */
	@Test
	void revertsBackupTheStartWrote() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		// Each pass writes on top of the current head of main, so the 2000 commit has 1000 as its
		// parent.
		for (long timestamp : new long[] { 1000, 2000 }) {
			PairList<String, ExternalAnalysisResults> results = new PairList<>();
			// The path carries the timestamp, so the paths read later show which commit survived.
			results.add(timestamp + ".java", new ExternalAnalysisResults());
			openResults(start, HistoryAccessOption.readHeadWriteTimestamp("main", timestamp))
					.setAnalysisResults("unit", results);
		}
		File backup = new File(tempDir, "backup.zip");
		BackupExportOptions options = new BackupExportOptions().setIncludeAllProjects(true);
		try (OutputStream out = new FileOutputStream(backup)) {
			// The lock function hands out a new lock on every call, so nothing is shared between
			// writers here.
			new BackupWriter(new BackupWritingParameters(options, start.getIndexLayer(), name -> new ReentrantLock(),
					tempDir)).writeBackupZip(out, new BackupExportStatus(options));
		}

		BranchedStoreReverter.main(new String[] { "-f", backup.getPath(), "-s", "external-analysis-results", "-e",
				"1000" });

		IndexServerStart target = new IndexServerStart();
		// Loaded before the backup so that the restored project finds its profile; FileLoadersTest
		// shows that a project naming a missing profile is refused.
		target.load(new File("examples/example.tsanalysisprofile"));
		target.load(new File(tempDir, "backup-new.zip"));
		// Only the 1000 upload is left at the head, since the end of 1000 drops the 2000 commit.
		assertEquals(List.of("1000.java"),
				openResults(target, HistoryAccessOption.readHead("main")).getAllElementPaths("unit"));
	}

	/**
	 * Opens the result index of the project with public id "example" under the given history
	 * access.
	 */
	private static ExternalAnalysisResultIndex openResults(IndexServerStart start, HistoryAccessOption access)
			throws Exception {
		return start.getIndexLayer().openProjectIndex(new PublicProjectId("example"),
				ExternalAnalysisResultIndex.class, access);
	}
}
