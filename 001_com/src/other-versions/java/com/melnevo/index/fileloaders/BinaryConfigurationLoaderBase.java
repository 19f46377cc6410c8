package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Generic abstract fileloader for loading binary configurations from a file.
 */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider) throws IOException {
		try {
			// The whole file is read into memory before any configuration is created.
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(indexLayer, fileContent);
		} catch (StorageException | ServiceException e) {
			// Storage and service failures are rethrown as IOException, the only checked exception
			// the loader interface allows here; the message text is appended directly after the
			// colon.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}

		return "Successfully loaded: " + file;
	}

	/**
	 * Creates and saves the configuration in the given index layer using the provided
	 * file content.
	 */
	protected abstract void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, ServiceException;

}
