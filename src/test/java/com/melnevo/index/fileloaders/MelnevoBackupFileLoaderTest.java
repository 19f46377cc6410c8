package com.melnevo.index.fileloaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests the backup file loader as the start runs it on a zip file. */
class MelnevoBackupFileLoaderTest {

	@TempDir
	File tempDir;

	/**
	 * A backup the program writes of a start that loaded the examples (the start records the stored formats'
	 * versions the backup needs) restores the profile, the thresholds and the project into a fresh start, and a second
	 * backup after it.
	 */
	@Test
	void restoresWrittenBackup() throws Exception {
		IndexServerStart source = new IndexServerStart();
		source.load(new File("examples/example.tsanalysisprofile"));
		source.load(new File("examples/example.tsproject"));
		source.load(new File("examples/example.tsthresholds"));
		File backup = new File(tempDir, "backup.zip");
		// Global data and all projects are exported, so the profile, the thresholds and the
		// project all go into the zip.
		BackupExportOptions options = new BackupExportOptions().setExportGlobalData(true).setIncludeAllProjects(true);
		try (OutputStream out = new FileOutputStream(backup)) {
			// A new lock for every name; nothing else writes here, so there is no contention.
			new BackupWriter(new BackupWritingParameters(options, source.getIndexLayer(), name -> new ReentrantLock(),
					tempDir)).writeBackupZip(out, new BackupExportStatus(options));
		}

		IndexServerStart target = new IndexServerStart();
		assertEquals("Successfully loaded: " + backup, target.load(backup));
		// Loading the same backup again, over the data it restored, must also succeed.
		assertEquals("Successfully loaded: " + backup, target.load(backup));
		assertNotNull(target.getIndexLayer().openAnalysisProfileIndex().getValue("Example Java"));
		assertNotNull(target.getIndexLayer().openGlobalIndex(MetricThresholdConfigurationIndex.class)
				.getValue("Example Thresholds"));
		assertTrue(target.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("example"))
				.isPresent());
	}

	/** A zip without the storage version entry, or with an unknown zip file version, is refused. */
	@Test
	void refusesZipWithoutValidVersions() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// A "projects" entry with empty content and no version entry at all.
		assertRefused(start, "Missing version entry!", "projects", "");
		// The storage version is current, so only the zip file version V0 can cause the refusal.
		assertRefused(start, "Unknown/unsupported file path version: V0", "Backup-Zip-File-Version", "V0",
				"Melnevo-Version", EStorageSystemVersion.CURRENT_VERSION.name());
	}

	/** Writes a zip of the entries (name, content, ...) and checks that loading it fails with the message. */
	private void assertRefused(IndexServerStart start, String message, String... entries) throws Exception {
		File zip = new File(tempDir, "refused.zip");
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			// Entries come in name/content pairs; an odd count would run past the array.
			for (int i = 0; i < entries.length; i += 2) {
				out.putArchiveEntry(new ZipArchiveEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeArchiveEntry();
			}
		}
		IOException error = assertThrows(IOException.class, () -> start.load(zip));
		// The expected message is on the innermost cause, so the chain is walked to its end.
		Throwable cause = error;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertEquals(message, cause.getMessage());
	}
}
