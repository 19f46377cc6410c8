package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A backup file in the local file system. */
public class LocalFileBackupTarget implements IBackupTarget {

	/** The backup file. */
	private final File file;

	/**
	 * Constructor. For a write target the directory of the file is created if needed.
	 *
	 * @throws IOException
	 *             if the directory of a write target can not be created.
	 */
	public LocalFileBackupTarget(String path, boolean writeTarget) throws IOException {
		// Made absolute so that getParentFile returns the working directory instead of null for a
		// bare file name like "backup.zip".
		file = new File(path).getAbsoluteFile();
		if (writeTarget) {
			// Succeeds without error when the directory already exists.
			Files.createDirectories(file.getParentFile().toPath());
		}
	}

	@Override
	public String validate() {
		// Every path returns a non-null message, the last one on success, so a returned message is
		// not by itself an error.
		File directory = file.getParentFile();
		if (!directory.isDirectory() || !directory.canWrite()) {
			return "Directory " + directory + " does not exist or is not writable.";
		}
		if (file.exists() && !file.canWrite()) {
			return "File " + file + " exists and is not writable.";
		}
		return "Backup file " + file + " can be written.";
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// An existing file is truncated, not appended to.
		return new FileOutputStream(file);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public void deleteBackupFile() throws IOException {
		// A missing file is not an error, so deleting twice is harmless.
		Files.deleteIfExists(file.toPath());
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	/** Returns the files of the directory whose path starts with the location's prefix and ends like its backups. */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Made absolute so that it compares with the candidates' absolute paths even when the
		// prefix is relative.
		String prefix = new File(backupLocationInfo.getBackupIdentifierPrefix()).getAbsolutePath();
		List<BackupInfo> backups = new ArrayList<>();
		File[] files = file.getParentFile().listFiles(File::isFile);
		// listFiles returns null when the directory is missing or cannot be read, and the result
		// is then empty.
		if (files == null) {
			return backups;
		}
		for (File candidate : files) {
			BackupInfo backup = new BackupInfo(candidate.getAbsolutePath(), candidate.lastModified());
			if (candidate.getAbsolutePath().startsWith(prefix)
					&& backupLocationInfo.hasSameSuffixAsCurrentMelnevoInstance(backup)) {
				backups.add(backup);
			}
		}
		return backups;
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backups) throws IOException {
		for (BackupInfo backup : backups) {
			// An IOException stops the loop, so later backups in the list stay on disk.
			Files.deleteIfExists(new File(backup.getBackupIdentifier()).toPath());
		}
	}
}
