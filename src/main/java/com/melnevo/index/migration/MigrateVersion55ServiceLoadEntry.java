package com.melnevo.index.migration;

import java.io.Serializable;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Rewrites the entries of the service load store into the layout of version 55, in which the service load entry
 * moved to the service package.
 */
public class MigrateVersion55ServiceLoadEntry implements IPointwiseStorageMigrator {

	/** Maps the stored class names to the migration-local copy and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion55ServiceLoadEntry() {
		// The old and the new class name map to the same local copy, so entries are read under the
		// old name and written under the new one.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.ServiceLoadEntry",
				V55ServiceLoadEntry.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.shared.data.ServiceLoadEntry",
				V55ServiceLoadEntry.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// This migrator is the step for storage version 55.
		return EStorageSystemVersion.STORAGE_SYSTEM_V55;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Every entry is rewritten under its unchanged key; values are handed to the class-name
		// migrator as stored, without decompression.
		return PairList.from(key, classNameMigrator.serialize(classNameMigrator.deserialize(value)));
	}

	/** Migration-local copy of a service load entry: calls and time of a service in a time slot. */
	public static class V55ServiceLoadEntry implements Serializable {

		/** Serialization version UID */
		private static final long serialVersionUID = 1L;

		/** The name of the service. */
		private String serviceName;

		/** The number of calls. */
		private long calls;

		/** The accumulated duration of the calls in milliseconds. */
		private long durationMillis;
	}
}
