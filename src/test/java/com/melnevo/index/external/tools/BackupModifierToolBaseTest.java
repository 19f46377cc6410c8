package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Runs a backup tool ({@link BranchedStoreReverter}) in its own process on wrong input: the checks of
 * {@link BackupModifierToolBase} end the tool with status 1 and a message before a new backup is written.
 */
class BackupModifierToolBaseTest {

	@TempDir
	File tempDir;

	/** A missing or twice given option, a backup without or with another version entry: exit 1, no new backup. */
	@Test
	void rejectsWrongOptionsAndBackupVersions() throws Exception {
		// Every option but -f is given, so the missing backup name is the only fault.
		assertExitsWith("Must provide name of backup file!", "-s", "store", "-e", "1");
		// -f is missing here too. Only the duplicate-option message is checked.
		assertExitsWith("May only set end timestamp once!", "-e", "1", "-e", "2");

		File backup = writeBackup(null);
		assertExitsWith("Failed to read ZIP file: Missing version entry!", "-f", backup.getPath(), "-s", "store",
				"-e", "1");
		// This overwrites the same backup.zip, so backup still points at it, now with a version
		// that isn't the current one.
		writeBackup("STORAGE_SYSTEM_V44");
		assertExitsWith("Got STORAGE_SYSTEM_V44, expected", "-f", backup.getPath(), "-s", "store", "-e", "1");
		// None of the rejected runs may leave a new backup behind.
		assertFalse(new File(tempDir, "backup-new.zip").exists());
	}

	/** A backup file name without ".zip" gets its own new backup; the input backup is left as it was. */
	@Test
	void keepsInputBackupWithoutZipSuffix() throws Exception {
		File backup = writeBackup(EStorageSystemVersion.CURRENT_VERSION.name());
		// The tool still names its output backup-new.zip, beside the input.
		File input = new File(tempDir, "backup");
		assertTrue(backup.renameTo(input));
		byte[] content = Files.readAllBytes(input.toPath());

		// The store "other" is not in the backup. The tool still writes a new backup.
		runTool("-f", input.getPath(), "-s", "other", "-e", "1");
		assertArrayEquals(content, Files.readAllBytes(input.toPath()));
		assertTrue(new File(tempDir, "backup-new.zip").exists());
	}

	/** Writes a backup with the version entry (none if null) and an empty store entry. */
	private File writeBackup(String version) throws Exception {
		File backup = new File(tempDir, "backup.zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new FileOutputStream(backup))) {
			if (version != null) {
				zip.putArchiveEntry(new ZipArchiveEntry("Melnevo-Version"));
				zip.write(version.getBytes(StandardCharsets.UTF_8));
				zip.closeArchiveEntry();
			}
			// The store entry is empty. The checks under test fail before it is read.
			zip.putArchiveEntry(new ZipArchiveEntry("projects/p/store"));
			zip.closeArchiveEntry();
		}
		return backup;
	}

	/** Runs the tool with the arguments and checks that it exits with status 1 and prints the message. */
	private void assertExitsWith(String message, String... args) throws Exception {
		assertEquals(1, runTool(args));
		// redirectError(File) truncates the file on each start, so this holds only the last run's
		// errors.
		String errors = Files.readString(new File(tempDir, "err.txt").toPath());
		assertTrue(errors.contains(message), errors);
	}

	/** Runs the tool with the arguments in its own process and returns its exit status. */
	private int runTool(String... args) throws Exception {
		// The checks end the JVM with a status. Running in a child JVM with this test's class path
		// lets the test read that status and survive.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), BranchedStoreReverter.class.getName()));
		command.addAll(List.of(args));
		File err = new File(tempDir, "err.txt");
		Process process = new ProcessBuilder(command).redirectError(err).redirectOutput(new File(tempDir, "out.txt"))
				.start();
		// Both output streams go to files, so the child can't block on a full pipe while this
		// waits.
		return process.waitFor();
	}
}
