/*
 * Imports a backup archive from a file into the given index layer, including global data, and
 * returns a message naming the file. Reader failures, whether a FAILURE status or a thrown
 * SolmeRioException, reach the caller as an IOException.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Fileloader for importing a Melnevo backup zip file.
 */
public class MelnevoBackupFileLoader implements IFileLoader {

	public static final String EXTENSION = "zip";

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider) throws IOException {
		// Try-with-resources closes the buffered stream even when the import fails or the
		// IOException below is thrown.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			// The system temporary directory and the caller's lock provider are passed to the
			// reader unchanged.
			BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions, indexLayer,
					FileSystemUtils.getTmpDir(), lockProvider);
			BackupImportStatus status = BackupReader.importBackupData(inputStream, parameters);
			// Only a FAILURE status counts as an error; any other status falls through to the
			// success message.
			if (status.getStatus() == EBackupStatus.FAILURE) {
				throw new IOException("Loading " + file + " failed: " + status.getStatusMessage());
			}
		} catch (SolmeRioException e) {
			// The original exception is kept as the cause, so its detail still reaches the caller.
			throw new IOException("Could not import backup: " + file, e);
		}
		return "Successfully loaded: " + file;
	}
}
