// Stand-in for the host engine's org.solmerio.engine.persistence.config.DatabaseConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.config;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import org.solmerio.engine.core.configuration.ConfigurationException;

/**
 * The configuration of the database, read from properties: {@code database.type} (the name of an
 * {@link EDatabaseType}, default {@link EDatabaseType#MEMORY}), {@code database.directory} (default
 * {@code storage}) and {@code database.cache} (cache size in MB, default 512).
 */
public class DatabaseConfiguration {

	/** The type of the database. */
	private EDatabaseType databaseType = EDatabaseType.MEMORY;

	/** The directory of a database on local disk. */
	private File storageDirectory = new File("storage");

	/** The cache size in MB. */
	private int cacheSizeMB = 512;

	/** Reads the configuration from the properties; missing properties keep their defaults. */
	public void readFromProperties(Properties properties) throws ConfigurationException {
		String type = properties.getProperty("database.type");
		if (type != null) {
			try {
				databaseType = EDatabaseType.valueOf(type.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException("Unsupported database type: " + type, e);
			}
		}
		String directory = properties.getProperty("database.directory");
		if (directory != null) {
			storageDirectory = new File(directory.trim());
		}
		String cache = properties.getProperty("database.cache");
		if (cache != null) {
			try {
				cacheSizeMB = Integer.parseInt(cache.trim());
			} catch (NumberFormatException e) {
				throw new ConfigurationException("Invalid database cache size: " + cache, e);
			}
		}
	}

	/** Returns the type of the database. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the directory of a database on local disk. */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Returns the cache size in MB. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}
}
