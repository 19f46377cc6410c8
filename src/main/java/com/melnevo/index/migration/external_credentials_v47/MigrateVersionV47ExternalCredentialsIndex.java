package com.melnevo.index.migration.external_credentials_v47;

import com.melnevo.index.migration.ClassNameMigrator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Rewrites the external credentials index into the layout of version 47, in which the external credentials moved to
 * the accounts package.
 */
public class MigrateVersionV47ExternalCredentialsIndex implements IMultiStoreMigrator {

	/** The name of the external credentials index. */
	private static final String EXTERNAL_CREDENTIALS_INDEX_NAME = "external-credentials";

	/** Maps the stored class names to the migration-local copy and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersionV47ExternalCredentialsIndex() {
		// Values stored under the old class name are read into V47ExternalCredentials, whose
		// fields must keep the stored names because Java serialization matches fields by name.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.ExternalCredentials",
				V47ExternalCredentials.class);
		// Writing gives the copy the new class name, so the round trip only renames the stored
		// class.
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.accounts.ExternalCredentials",
				V47ExternalCredentials.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V47;
	}

	@Override
	public Set<String> getInputStoreNames() {
		return Collections.singleton(EXTERNAL_CREDENTIALS_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return Collections.singleton(EXTERNAL_CREDENTIALS_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException {
		// An empty prefix returns every entry of the index.
		PairList<byte[], byte[]> entries = inputStores.get(EXTERNAL_CREDENTIALS_INDEX_NAME).getEntriesStartingWith("");
		PairList<byte[], byte[]> migrated = new PairList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			// Keys stay the same; each value is read and written again under the new class name.
			migrated.add(entries.getFirst(i),
					classNameMigrator.serialize(classNameMigrator.deserialize(entries.getSecond(i))));
		}
		// With an empty index an empty list is put.
		outputStores.get(EXTERNAL_CREDENTIALS_INDEX_NAME).put(migrated);
	}

	/** Migration-local copy of external credentials: name, URI, user name and password. */
	public static class V47ExternalCredentials implements Serializable {

		/** Serialization version UID */
		private static final long serialVersionUID = 1L;

		/** The name of the credentials. */
		private String credentialsName;

		/** The URI of the external system. */
		private String uri;

		/** The user name. */
		private String username;

		/** The password or token. */
		private String password;
	}
}
