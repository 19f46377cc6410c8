/*
 * Checks that the results minimizer drops a whole partition's upload and excluded paths, and
 * re-parents the next commit.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Runs {@link ExternalAnalysisResultsBackupMinimizer#main(String[])} on a backup with three uploads. */
class ExternalAnalysisResultsBackupMinimizerTest {

	@TempDir
	File tempDir;

	/** The ignored partition's upload goes, the next upload is re-parented, excluded paths are dropped. */
	@Test
	void removesIgnoredPartitionAndExcludedPaths() throws Exception {
		IStore store = new InMemoryStore();
		BackupFixture.writeUpload(store, "main", 1000, "unit", "src/A.java", "src/B.java");
		BackupFixture.writeUpload(store, "main", 2000, "manual", "src/A.java");
		BackupFixture.writeUpload(store, "main", 3000, "unit", "src/A.java", "src/B.java", "src/C.java");
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-results", store);

		ExternalAnalysisResultsBackupMinimizer.main(new String[] { "-f", backup.getPath(), "-p", "manual", "-x",
				"**/B.java" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, "external-analysis-results");
		// The 2000 upload is gone, so the 3000 commit is re-parented onto 1000.
		assertEquals(List.of("main@1000<-", "main@3000<-1000"), BackupFixture.commits(result));
		// B.java is dropped even though the 3000 upload still contains it.
		assertEquals(List.of("src/A.java", "src/C.java"),
				BackupFixture.indexAt(result, "main", 3000).getAllElementPaths("unit"));
	}
}
