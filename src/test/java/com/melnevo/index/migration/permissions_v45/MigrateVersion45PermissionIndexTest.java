package com.melnevo.index.migration.permissions_v45;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.migration.MigrationException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Migrates the user groups of a version 44 backup. */
class MigrateVersion45PermissionIndexTest {

	/** User groups without an "Administrators" group fail the migration with a migration error, not an assertion. */
	@Test
	void missingAdministratorsGroupFailsMigration() {
		// Both source stores are empty, so the "Administrators" group is absent; the migration
		// error reaches the caller as the cause of a StorageException.
		StorageException e = assertThrows(StorageException.class,
				() -> new MigrateVersion45PermissionIndex().migrate(Map.of("user-groups", new InMemoryStore()),
						Map.of("user-groups", new InMemoryStore(), "permissions", new InMemoryStore())));
		assertInstanceOf(MigrationException.class, e.getCause());
		assertTrue(e.getCause().getMessage().startsWith("Administrators group is missing."));
	}
}
