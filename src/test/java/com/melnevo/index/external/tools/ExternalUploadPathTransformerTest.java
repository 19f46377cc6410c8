/*
 * Checks that the path transformer rewrites the paths of every upload while keeping its commits
 * and parents.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Runs {@link ExternalUploadPathTransformer#main(String[])} on a backup with two uploads. */
class ExternalUploadPathTransformerTest {

	@TempDir
	File tempDir;

	/** Every upload keeps its commit, with its paths rewritten by the first matching pattern. */
	@Test
	void rewritesPathsOfAllUploads() throws Exception {
		IStore store = new InMemoryStore();
		BackupFixture.writeUpload(store, "main", 1000, "unit", "old/A.java");
		BackupFixture.writeUpload(store, "main", 2000, "unit", "old/A.java", "lib/B.java");
		File backup = BackupFixture.writeBackup(tempDir, "external-analysis-results", store);

		// The -i and -o options pair up in order: the named group captured by the first pattern
		// fills "<name>", and the second pattern maps any path that starts with lib/ to the fixed
		// lib/Lib.java.
		ExternalUploadPathTransformer.main(new String[] { "-f", backup.getPath(), "-i", "^old/(?<name>.*)$", "-o",
				"new/<name>", "-i", "^lib/", "-o", "lib/Lib.java" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, "external-analysis-results");
		assertEquals(List.of("main@1000<-", "main@2000<-1000"), BackupFixture.commits(result));
		// The 1000 upload had only old/A.java, which becomes new/A.java.
		assertEquals(List.of("new/A.java"), BackupFixture.indexAt(result, "main", 1000).getAllElementPaths("unit"));
		// The paths come back sorted, so lib/Lib.java comes before new/A.java.
		assertEquals(List.of("lib/Lib.java", "new/A.java"),
				BackupFixture.indexAt(result, "main", 2000).getAllElementPaths("unit"));
	}
}
