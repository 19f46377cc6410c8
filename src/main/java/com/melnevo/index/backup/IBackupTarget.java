package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A place a single backup file is written to and read from; implementations may be local or
 * remote.
 */
public interface IBackupTarget {

	String ZIP_FILE_EXTENSION = ".zip";

	/** Checks whether this can be used as a backup target and returns the result as a human-readable message. */
	String validate();

	/** Returns an {@link OutputStream} that can be used to write a backup file to this target. */
	OutputStream getOutputStream() throws IOException;

	/** Returns an {@link InputStream} that can be used to read the backup file that was written to this target. */
	InputStream getInputStream() throws IOException;

	/** Deletes the backup file in this target. */
	void deleteBackupFile() throws IOException;

	/** If this target writes to a local file, this is that file, otherwise an empty {@link Optional}. */
	Optional<File> getLocalFile();

	/** Returns a list of {@link BackupInfo} of backups that are located in the same location this
	 * {@link IBackupTarget} writes to.
	 *
	 * @param backupLocationInfo used for labeling the backups that can be found. */
	List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

	/** Deletes the backups found in getBackupsInSameLocation. */
	void deleteBackupsInSameLocation(List<BackupInfo> backups) throws IOException;

	/**
	 * @see File#createTempFile(String, String, File)
	 */
	static File getTemporaryFile(String fileExtension) throws IOException {
		// The file is created in the shared temp directory with the prefix "tempBackup"; the
		// caller must delete it.
		return File.createTempFile("tempBackup", fileExtension, FileSystemUtils.getTmpDir());
	}

	/**  Triggered when a backup has been completed. */
	default void completeBackup() throws IOException {
		// nothing to do by default, but other, e.g. remote backups might want to react.
	}
}
