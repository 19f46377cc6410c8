package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Runs {@link CoverageMergingBackupMinimizer#main(String[])} on a backup with four coverage uploads. */
class CoverageMergingBackupMinimizerTest {

	@TempDir
	File tempDir;

	/**
	 * Uploads of one partition within 100 ms become one commit (at the first one's time) with the coverage of both;
	 * another partition or a later upload starts a new commit, re-parented onto the previous output commit.
	 */
	@Test
	void mergesCloseUploadsOfOnePartition() throws Exception {
		IStore store = new InMemoryStore();
		BackupFixture.writeUpload(store, "main", 1000, "unit", "src/A.java");
		// The same partition 50 ms after 1000 is merged into the commit at 1000.
		BackupFixture.writeUpload(store, "main", 1050, "unit", "src/B.java");
		// Another partition starts a new commit, though only 100 ms after 1000.
		BackupFixture.writeUpload(store, "main", 1100, "it", "src/C.java");
		// It is the same partition as 1100 but 3900 ms later, so a new commit starts.
		BackupFixture.writeUpload(store, "main", 5000, "it", "src/C.java", "src/D.java");
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-results", store);

		CoverageMergingBackupMinimizer.main(new String[] { "-f", backup.getPath() });

		IStore result = BackupFixture.readNewBackupStore(tempDir, "external-analysis-results");
		// Each output commit's parent is the previous output commit: 5000 points at 1100.
		assertEquals(List.of("main@1000<-", "main@1100<-1000", "main@5000<-1100"), BackupFixture.commits(result));
		assertEquals(List.of("src/A.java", "src/B.java"),
				BackupFixture.indexAt(result, "main", 1000).getAllElementPaths("unit"));
		assertEquals(List.of("src/C.java", "src/D.java"),
				BackupFixture.indexAt(result, "main", 5000).getAllElementPaths("it"));
	}
}
