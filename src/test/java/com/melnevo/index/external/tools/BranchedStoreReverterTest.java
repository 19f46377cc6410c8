package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Runs {@link BranchedStoreReverter#main(String[])} on a backup with uploads on two branches. */
class BranchedStoreReverterTest {

	@TempDir
	File tempDir;

	/** Commits after the end timestamp are gone on every branch; the head is the last commit left. */
	@Test
	void revertsCommitsAfterEnd() throws Exception {
		IStore store = new InMemoryStore();
		BackupFixture.writeUpload(store, "main", 1000, "unit", "A.java");
		BackupFixture.writeUpload(store, "main", 2000, "unit", "A.java", "B.java");
		BackupFixture.writeUpload(store, "main", 3000, "unit", "A.java", "B.java", "C.java");
		BackupFixture.writeUpload(store, "dev", 2500, "unit", "D.java");
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-results", store);

		BranchedStoreReverter.main(new String[] { "-f", backup.getPath(), "-s", "external-analysis-results", "-e",
				"2000" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, "external-analysis-results");
		assertEquals(List.of("main@1000<-", "main@2000<-1000"), BackupFixture.commits(result));
		assertEquals(List.of("A.java", "B.java"),
				BackupFixture.indexAt(result, "main", 5000).getAllElementPaths("unit"));
	}
}
