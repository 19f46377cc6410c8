/*
 * Builds backups that carry data of older storage versions and checks that importing them into a
 * fresh IndexServerStart leaves that data in the current layout. Each test fills stores with bytes
 * in an old form, using ClassNameMigrator instances that tie old class names to the V-prefixed
 * classes, then calls writeBackup. writeBackup exports a start with BackupWriter, copies only
 * selected entries into a second zip, replaces the version entry with the older storage version
 * and appends one extra global store. The target start loads that zip, and the test reads the
 * stores back and checks bytes, strings or deserialized objects.
 */
package com.melnevo.index.backup.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.MigrateVersion55ServiceLoadEntry;
import com.melnevo.index.migration.blacklisttype.V51EFindingBlacklistType;
import com.melnevo.index.migration.blacklisttype.V51FindingBlacklistInfo;
import com.melnevo.index.migration.permissions_v45.UnmigratedV45ERole;
import com.melnevo.index.migration.permissions_v45.UnmigratedV45UserGroup;
import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v67.MigratedV67GlobalRole;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69EGlobalPermission;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Imports a backup of an older storage version through the start, so that the registered migrators run. */
class BackupReaderMigrationTest {

	/** The package of the stored role classes. */
	private static final String ROLES = "org.solmerio.engine.service.permissions.roles.";

	/**
	 * JUnit gives each test a new directory, which holds the profile and project files and the
	 * written.zip and backup.zip that writeBackup overwrites on each call.
	 */
	@TempDir
	File tempDir;

	/**
	 * The service load store (version 55), the .NET method mappings (version 44), the .NET program versions
	 * (version 63) and a blacklist entry without type (versions 51 and 63, compressed as the migrators do) of a version
	 * 43 backup come back in the current layout; the role assignments of its administrators group (version 45) name
	 * only stored classes.
	 */
	@Test
	void importsAndMigratesOldStores() throws Exception {
		// The source start receives the profile, the project and the old-format entries that end
		// up in the backup.
		IndexServerStart source = new IndexServerStart();
		File profile = new File(tempDir, "cs.tsanalysisprofile");
		// The profile is copied from the example profile with its name set to "Example CS" and its
		// language to CS, so that the project below can refer to it by that name.
		Files.writeString(profile.toPath(), Files.readString(new File("examples/example.tsanalysisprofile").toPath())
				.replace("Example Java", "Example CS").replace("\"JAVA\"", "\"CS\""));
		File project = new File(tempDir, "cs.tsproject");
		// The project uses configuration version 27 and the public id "cs", which is the id the
		// project storage system is opened by and the "cs/" prefix that writeBackup keeps in the
		// zip.
		Files.writeString(project.toPath(), "{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", \"content\": {"
				+ "\"name\": \"CS\", \"publicIds\": [\"cs\"], \"profile\": \"Example CS\", \"connectors\": [{\"type\": "
				+ "\"File System\", \"options\": {\"Input directory\": \"" + tempDir.getAbsolutePath()
				+ "\", \"Included file names\": \"**.cs\"}}]}}");
		// The profile must exist before the project that names it is loaded, so this order is
		// required; only the project's load result is checked.
		source.load(profile);
		assertEquals("Successfully loaded: " + project, source.load(project));

		// The old engine class name is registered for V55ServiceLoadEntry so that the serialized
		// entry names the class as the old store did.
		ClassNameMigrator oldServiceLoad = new ClassNameMigrator();
		oldServiceLoad.registerMigratedClass("org.solmerio.engine.index.shared.ServiceLoadEntry",
				MigrateVersion55ServiceLoadEntry.V55ServiceLoadEntry.class);
		// The entry goes into the global "service-load" store uncompressed under the key "slot",
		// the key read back after the import.
		source.getIndexLayer().openGlobalStorageSystem().openStore("service-load").put(bytes("slot"),
				oldServiceLoad.serialize(new MigrateVersion55ServiceLoadEntry.V55ServiceLoadEntry()));
		SchemaAwareStorageSystem sourceProject = source.getIndexLayer()
				.openProjectStorageSystem(new PublicProjectId("cs"));
		// The mapping is written through a history store on branch "default" at timestamp 1000,
		// compressed, as Java serialization of OldMapping; the read after the import uses the same
		// branch and timestamp.
		HistoryAccessOption.readHeadWriteTimestamp("default", 1000)
				.createStore(new CompressingStore(sourceProject.openStore(DotNetMethodMappingIndex.INDEX_NAME)),
						new SchemaEntry<>(DotNetMethodMappingIndex.class))
				.put(bytes("method"), StorageUtils.serialize(new OldMapping("src/A.cs", new OldRegion(3, 7))));
		new CompressingStore(sourceProject.openStore("dot-net-program-versions")).put(
				bytes("##ext-main-branch##@1.0"), bytes("commit"));
		ClassNameMigrator oldBlacklist = new ClassNameMigrator();
		oldBlacklist.registerIntermediateClass("org.solmerio.engine.index.shared.FindingBlacklistInfo",
				V51FindingBlacklistInfo.class);
		oldBlacklist.registerIntermediateClass("org.solmerio.engine.index.shared.EFindingBlacklistType",
				V51EFindingBlacklistType.class);
		// The blacklist entry has a null type, and after the import it must come back as
		// FALSE_POSITIVE under the key "F1@default".
		new CompressingStore(sourceProject.openStore("finding-blacklist-staging")).put(bytes("F1@##ext-main-branch##"),
				oldBlacklist.serialize(new V51FindingBlacklistInfo("F1", 1000, "anna", "A false positive", null)));

		// The user groups store is written in its version 44 layout into a backup marked as
		// storage version 43.
		File backup = writeBackup(source, EStorageSystemVersion.STORAGE_SYSTEM_V43, "user-groups",
				createVersion44UserGroups());
		IndexServerStart target = new IndexServerStart();
		// The load result equals the success message only if the import got through, so every
		// later check reads imported data.
		assertEquals("Successfully loaded: " + backup, target.load(backup));

		// ISO_8859_1 maps each byte to one character, so class names inside the serialized bytes
		// can be found with contains whatever other bytes surround them.
		String serviceLoad = new String(target.getIndexLayer().openGlobalStorageSystem().openStore("service-load")
				.get(bytes("slot")), StandardCharsets.ISO_8859_1);
		assertTrue(serviceLoad.contains("org.solmerio.engine.service.shared.data.ServiceLoadEntry"));
		SchemaAwareStorageSystem targetProject = target.getIndexLayer()
				.openProjectStorageSystem(new PublicProjectId("cs"));
		// The migrated mapping is read as a UTF path followed by two ints, which must match the
		// path and the region 3 to 7 of the OldMapping written above.
		DataInputStream mapping = new DataInputStream(new ByteArrayInputStream(HistoryAccessOption
				.readTimestamp("default", 1000)
				.createStore(new CompressingStore(targetProject.openStore(DotNetMethodMappingIndex.INDEX_NAME)),
						new SchemaEntry<>(DotNetMethodMappingIndex.class))
				.get(bytes("method"))));
		assertEquals("src/A.cs", mapping.readUTF());
		assertEquals(3, mapping.readInt());
		assertEquals(7, mapping.readInt());
		IStore versions = new CompressingStore(targetProject.openStore("dot-net-program-versions"));
		assertEquals("commit", new String(versions.get(bytes("default@1.0")), StandardCharsets.UTF_8));
		assertNull(versions.get(bytes("##ext-main-branch##@1.0")));
		String administrators = new String(new CompressingStore(target.getIndexLayer().openGlobalStorageSystem()
				.openStore("permissions")).get(bytes("assignment#GROUP#Administrators")), StandardCharsets.ISO_8859_1);
		assertTrue(administrators.contains(ROLES + "EBasicRole"));
		// The V45 classes live under com.melnevo, so no class name of that package may remain in
		// the migrated assignment.
		assertFalse(administrators.contains("com.melnevo."));
		// The entry is read with the same migrator that wrote it, so it deserializes into
		// V51FindingBlacklistInfo and its type can be checked.
		V51FindingBlacklistInfo blacklisted = oldBlacklist.deserialize(
				new CompressingStore(targetProject.openStore("finding-blacklist-staging")).get(bytes("F1@default")));
		assertEquals(V51EFindingBlacklistType.FALSE_POSITIVE, blacklisted.getType());
	}

	/**
	 * A global role of a version 55 and of a version 62 backup comes back in the current layout, with the permission
	 * added in version 67, and names only stored classes.
	 */
	@ParameterizedTest
	@EnumSource(value = EStorageSystemVersion.class, names = { "STORAGE_SYSTEM_V55", "STORAGE_SYSTEM_V62" })
	void importsAndMigratesGlobalRoles(EStorageSystemVersion version) throws Exception {
		// The stored role class names are tied to the UnmigratedV62 classes so that the serialized
		// role names the classes as the stored data did.
		ClassNameMigrator oldRole = new ClassNameMigrator();
		oldRole.registerMigratedClass(ROLES + "GlobalRole", UnmigratedV62GlobalRole.class);
		oldRole.registerMigratedClass(ROLES + "RoleBase", UnmigratedV62RoleBase.class);
		oldRole.registerMigratedClass(ROLES + "EGlobalPermission", UnmigratedV62EGlobalPermission.class);
		IStore permissions = new InMemoryStore();
		// The role is LZ4-compressed as the permissions store holds it, and starts with
		// VIEW_SYSTEM_STATUS as its only permission.
		permissions.put(bytes("GLOBAL_ROLE#Auditor"), LZ4Utils.compress(oldRole.serialize(new UnmigratedV62GlobalRole(
				"Auditor", "Views the status.", true, EnumSet.of(UnmigratedV62EGlobalPermission.VIEW_SYSTEM_STATUS)))));
		// A start with nothing loaded is the source, so the appended permissions store is what
		// carries the role into the backup.
		File backup = writeBackup(new IndexServerStart(), version, "permissions", permissions);
		IndexServerStart target = new IndexServerStart();
		assertEquals("Successfully loaded: " + backup, target.load(backup));

		byte[] stored = LZ4Utils.decompress(target.getIndexLayer().openGlobalStorageSystem().openStore("permissions")
				.get(bytes("GLOBAL_ROLE#Auditor")));
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("com.melnevo."));
		// For reading, the stored names are mapped onto the migrated V67, V62 and V69 classes, the
		// reverse direction of the registrations above.
		ClassNameMigrator currentRole = new ClassNameMigrator();
		currentRole.registerUnmigratedClass(ROLES + "GlobalRole", MigratedV67GlobalRole.class);
		currentRole.registerUnmigratedClass(ROLES + "RoleBase", MigratedV62RoleBase.class);
		currentRole.registerUnmigratedClass(ROLES + "EGlobalPermission", MigrateVersion69EGlobalPermission.class);
		MigratedV67GlobalRole role = currentRole.deserialize(stored);
		// CREATE_SUPPORT_REQUEST was not in the written role, so its presence shows the version 67
		// step ran.
		assertEquals("Auditor [CREATE_SUPPORT_REQUEST, VIEW_SYSTEM_STATUS]",
				role.getReadableName() + " " + role.getPermissions());
	}

	/**
	 * Writes a backup of the start as the program does and keeps of it a backup of the storage version: the profile,
	 * the project and the three stores, and the given global store.
	 */
	private File writeBackup(IndexServerStart source, EStorageSystemVersion version, String storeName, IStore store)
			throws Exception {
		// The four version markers are set to their current values before the writer runs.
		MetaIndex metaIndex = source.getIndexLayer().openMetaIndex();
		metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		metaIndex.setValue(EAnalysisProfileVersion.CURRENT_VERSION, EAnalysisProfileVersion.class);
		metaIndex.setValue(EProjectConfigurationVersion.CURRENT_VERSION, EProjectConfigurationVersion.class);
		metaIndex.setValue(EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				EMetricThresholdConfigurationVersion.class);
		File written = new File(tempDir, "written.zip");
		BackupExportOptions options = new BackupExportOptions().setExportGlobalData(true).setIncludeAllProjects(true);
		try (OutputStream out = new FileOutputStream(written)) {
			// The lock function hands out a new ReentrantLock for each name, so no two callers
			// ever share a lock.
			new BackupWriter(new BackupWritingParameters(options, source.getIndexLayer(), name -> new ReentrantLock(),
					tempDir)).writeBackupZip(out, new BackupExportStatus(options));
		}
		File backup = new File(tempDir, "backup.zip");
		try (ZipArchiveInputStream in = new ZipArchiveInputStream(new FileInputStream(written));
				ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(backup))) {
			ZipArchiveEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// String.matches needs the whole name to match; neither "user-groups" nor
				// "permissions" matches, so the appended store never sits beside a copied entry of
				// the same name.
				if (!entry.getName().matches("Melnevo-Version|Backup-Zip-File-Version|service-load|__analysis_profiles/.*"
						+ "|custom-external-.*|cs/|cs/Project-Config|cs/dot-net-.*|cs/finding-blacklist-staging")) {
					continue;
				}
				out.putArchiveEntry(new ZipArchiveEntry(entry.getName()));
				if (entry.getName().equals("Melnevo-Version")) {
					// Only the version entry is rewritten, holding the older storage version's
					// enum name in UTF-8 in place of the writer's value.
					out.write(bytes(version.name()));
				} else {
					// The zip input stream yields only the current entry's data, so reading to its
					// end copies exactly that entry.
					out.write(FileSystemUtils.readStreamBinary(in));
				}
				out.closeArchiveEntry();
			}
			// The DataOutputStream is left open, since closing it would close the zip stream
			// before the entry is closed.
			out.putArchiveEntry(new ZipArchiveEntry(storeName));
			StorageUtils.exportStore(store, new DataOutputStream(out));
			out.closeArchiveEntry();
		}
		return backup;
	}

	/** Returns the store of the user groups in the layout before version 45, with the administrators group. */
	private static IStore createVersion44UserGroups() throws Exception {
		// The name and role are set by reflection on the declared fields.
		UnmigratedV45UserGroup administrators = new UnmigratedV45UserGroup();
		setField(administrators, "name", "Administrators");
		setField(administrators, "role", UnmigratedV45ERole.ADMIN);
		ClassNameMigrator oldUserGroup = new ClassNameMigrator();
		oldUserGroup.registerMigratedClass("org.solmerio.engine.service.shared.data.UserGroup",
				UnmigratedV45UserGroup.class);
		oldUserGroup.registerMigratedClass("org.solmerio.engine.service.shared.data.ERole", UnmigratedV45ERole.class);
		IStore store = new InMemoryStore();
		// The group is stored uncompressed under its name as key.
		store.put(bytes("Administrators"), oldUserGroup.serialize(administrators));
		return store;
	}

	private static void setField(Object object, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones; any other name throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/**
	 * Store keys and the version entry are all encoded in UTF-8 through this helper.
	 */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A .NET method mapping as stored before version 44: the path and region of the method. */
	private static class OldMapping implements Serializable {

		/**
		 * A fixed serialVersionUID keeps the serialized bytes independent of the computed default.
		 */
		private static final long serialVersionUID = 1L;

		private final String uniformPath;

		private final OldRegion region;

		private OldMapping(String uniformPath, OldRegion region) {
			this.uniformPath = uniformPath;
			this.region = region;
		}
	}

	/** A region as stored before version 44. */
	private static class OldRegion implements Serializable {

		/**
		 * A fixed serialVersionUID keeps the serialized bytes independent of the computed default.
		 */
		private static final long serialVersionUID = 1L;

		private final int start;

		private final int end;

		private OldRegion(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
