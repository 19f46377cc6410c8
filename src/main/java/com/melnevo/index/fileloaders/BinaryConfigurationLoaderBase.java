/*
 * Reads a file's raw bytes and hands them to a subclass hook that builds a configuration in the
 * index layer. Storage and migration failures are turned into an IOException for the file-loader
 * caller.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Base class for file loaders storing binary configuration data */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		try {
			// The whole file is read into memory before createConfiguration runs, so a read
			// failure surfaces as its own IOException rather than the wrapped one below.
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(indexLayer, fileContent);
		} catch (StorageException | MigrationException e) {
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}
		return "Successfully loaded: " + file;
	}

	/** Create a new global configuration from binary encoded configuration data */
	protected abstract void createConfiguration(IndexLayer indexLayer, byte[] data)
			throws StorageException, MigrationException;

}
