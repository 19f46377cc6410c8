package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backup target that serializes a backup to the temporary file index.
 */
public class TemporaryFileIndexBackupTarget extends ReadCachedBackupTargetBase {

	/** The {@link URI} scheme of this backup target. */
	public static final String SCHEME = "index";

	/** The name of the backup file. */
	private final String name;

	/** The {@link TemporaryFileIndex} to write to. */
	private final TemporaryFileIndex fileIndex;

	/** Constructor. */
	public TemporaryFileIndexBackupTarget(URI uri, TemporaryFileIndex fileIndex) {
		// we expect the URI path to start with "/"
		this.name = StringUtils.stripPrefix(uri.getPath(), "/");

		// The name is the URI path without its leading "/", so "index:/backup.zip" gives
		// "backup.zip". buildURI adds that slash back, so the two round-trip.
		this.fileIndex = fileIndex;
	}

	/** Returns the name of the backup file. */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// This target has nothing to check, so it never reports a validation message.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() {
		return fileIndex.writeFile(name);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try (FileOutputStream output = new FileOutputStream(temporaryFile);
				InputStream input = fileIndex.readFile(name)) {
			// Both streams are closed even when the copy throws, so no read handle on the index
			// entry stays open.
			FileSystemUtils.copy(input, output);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() throws IOException {
		try {
			fileIndex.deleteFile(name);
		} catch (StorageException e) {
			// StorageException is wrapped because this override may only throw IOException.
			throw new IOException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName()
						+ " doesn't support retrieving the backups in the same location as the backup target.");
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName()
						+ " doesn't support deleting backups in the same location as the backup target.");
	}

	/** Creates URI for the given name. */
	public static URI buildURI(String name) {
		try {
			// The path needs the leading "/" that the constructor strips. The four-argument
			// constructor quotes illegal characters, and the path is absolute, so a syntax error
			// is not expected for any name.
			return new URI(TemporaryFileIndexBackupTarget.SCHEME, null, "/" + name, null);
		} catch (URISyntaxException e) {
			// should never happen
			throw new AssertionError(e);
		}
	}
}
