/*
 * Serves a backup by having the subclass copy it into a temporary zip file, then streaming that
 * file and deleting it once the stream is closed.
 */
package com.melnevo.index.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;

public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	@Override
	public InputStream getInputStream() throws IOException {
		File temporaryFile = IBackupTarget.getTemporaryFile(ZIP_FILE_EXTENSION);
		writeToTemporaryFile(temporaryFile);
		return new FilterInputStream(new MarkableFileInputStream(new FileInputStream(temporaryFile))) {

			@Override
			public void close() throws IOException {
				super.close();

				// Deletion comes after super.close(), so the stream no longer holds the file open
				// when it is removed.
				temporaryFile.delete();
			}
		};
	}

	/** Writes this backup to the given file. */
	abstract protected void writeToTemporaryFile(File textFile) throws IOException;

	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}

}
