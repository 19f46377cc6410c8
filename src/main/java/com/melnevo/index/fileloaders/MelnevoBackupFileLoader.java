/*
 * Imports a backup archive from a file into the index layer, including global data, and reports
 * the outcome as a message string. The file is streamed through a buffered input into
 * BackupReader, with the temp directory, the lock provider and the instance configuration passed
 * in the reading parameters. A FAILURE status or a SolmeRioException becomes an IOException.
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
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * File loader for zip files of Melnevo backups.
 */
public class MelnevoBackupFileLoader implements IFileLoader {

	/** The file extension required for loading backup files. */
	public static final String EXTENSION = "zip";

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		// Try-with-resources closes the stream on every exit, including when the IOException for a
		// FAILURE status is thrown inside the block.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions, indexLayer,
					FileSystemUtils.getTmpDir(), lockProvider, instanceConfiguration);

			BackupImportStatus status = BackupReader.importBackupData(inputStream, parameters);

			// Only FAILURE aborts the load; any other status falls through to the success message.
			if (status.getStatus() == EBackupStatus.FAILURE) {
				throw new IOException("Loading " + file + " failed: " + status.getStatusMessage());
			}
		} catch (SolmeRioException e) {
			throw new IOException("Could not import backup: " + file, e);
		}

		return "Successfully loaded: " + file;
	}

}
