/*
 * Moves a storage system to version 45 by reading every record of the user-groups store, rewriting
 * each group into the new group class under the same store name, and filling a new permissions
 * store. The permissions store receives one role schema built from the default changeable roles,
 * plus one role-assignment record per group derived from that group's old role and project list. A
 * ClassNameMigrator maps stored class names to local replica classes, so old records deserialize
 * and new ones serialize without the live classes. The steps run in order: write the schema, load
 * all groups, then create each group's assignments while collecting migrated groups, and write the
 * groups in one batch only after an "Administrators" group has been seen.
 */
package com.melnevo.index.migration.permissions_v45;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62DefaultGlobalRoles;
import com.melnevo.index.migration.permissions_v62.MigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62DefaultGlobalRoles;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62DefaultProjectRoles;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EProjectPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62PermissionIndexKeyUtils;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62ProjectRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleSchema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the permissions to a separate index. Also moves over all roles to the explicit GlobalRole/ProjectRole
 * variants and assigns them.
 */
public class MigrateVersion45PermissionIndex implements IMultiStoreMigrator {

	/** The name (identifier) of the user groups index. */
	private static final String USER_GROUP_INDEX_NAME = "user-groups";

	/** The name (identifier) of the permissions index. */
	private static final String PERMISSION_INDEX_NAME = "permissions";

	/**
	 * Holds the class-name mappings set up in the constructor. It serves the deserialize call on
	 * the old group records and the serialize calls for migrated groups, the role schema and the
	 * role assignments.
	 */
	private final ClassNameMigrator classNameMigrator;

	public MigrateVersion45PermissionIndex() {
		classNameMigrator = new ClassNameMigrator();

		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.EPermission",
				UnmigratedV45EPermission.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.ERole",
				UnmigratedV45ERole.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.UserGroup",
				UnmigratedV45UserGroup.class);

		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.shared.data.UserGroup",
				MigratedV45UserGroup.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.ISubject", MigratedV45ISubject.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.SubjectRoleAssignments",
				MigratedV45SubjectRoleAssignments.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.ESubjectType",
				MigratedV45ESubjectType.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EBasicPermissionScope",
				MigratedV45EBasicPermissionScope.class);

		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				UnmigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.DefaultProjectRoles",
				UnmigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EBasicRole",
				UnmigratedV62EBasicRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EBasicRole",
				MigratedV62EBasicRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV62EGlobalPermission.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EProjectPermission",
				UnmigratedV62EProjectPermission.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV62GlobalRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV62IRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.ProjectRole",
				UnmigratedV62ProjectRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.RoleSchema",
				UnmigratedV62RoleSchema.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.EAuthenticationTool",
				V45EAuthenticationTool.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V45;
	}

	@Override
	public Set<String> getInputStoreNames() {
		// The user-groups store is read as input and is also listed as an output next to the new
		// permissions store, because migrated groups are written back under the same name.
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME, PERMISSION_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException {
		IStore unmigratedUserGroupStore = inputStores.get(USER_GROUP_INDEX_NAME);
		IStore migratedUserGroupStore = outputStores.get(USER_GROUP_INDEX_NAME);
		// Only the permissions output is wrapped in CompressingStore, with ConvenientStore on top
		// so that string keys can be used; the migrated group store is written directly.
		ConvenientStore permissionStore = new ConvenientStore(
				new CompressingStore(outputStores.get(PERMISSION_INDEX_NAME)));

		writeDefaultRoleSchema(permissionStore);
		// Lists every key, fetches all raw values in one call and deserializes each one; an
		// exception from deserialize propagates out of mapWithException.
		List<byte[]> rawUnmigratedGroups = unmigratedUserGroupStore.get(StorageUtils.listKeys(unmigratedUserGroupStore));
		List<UnmigratedV45UserGroup> unmigratedUserGroups = CollectionUtils.mapWithException(rawUnmigratedGroups,
				classNameMigrator::deserialize);
		migrateGroupsAndCreatePermissions(migratedUserGroupStore, permissionStore, unmigratedUserGroups);
	}

	private void migrateGroupsAndCreatePermissions(IStore migratedUserGroupStore, ConvenientStore permissionStore,
			List<UnmigratedV45UserGroup> unmigratedUserGroups) throws StorageException {
		// Pairs of group-name bytes and serialized group, gathered so that all groups are stored
		// with a single put after the Administrators check.
		PairList<byte[], byte[]> rawMigratedUserGroups = new PairList<>();
		boolean foundAdministratorGroup = false;

		for (UnmigratedV45UserGroup unmigratedGroup : unmigratedUserGroups) {
			MigratedV45UserGroup migratedUserGroup = new MigratedV45UserGroup(unmigratedGroup.getName(),
					unmigratedGroup.getAuthenticationTool(), unmigratedGroup.getRemoteGroup(),
					unmigratedGroup.getRemoteServer());
			// Copying the names into a HashSet collapses duplicates before addUser, so the user
			// list ["a", "b", "a"] adds "a" and "b" once each.
			Set<String> usernames = new HashSet<>(unmigratedGroup.getUserNames());

			// The check is an exact, case-sensitive match on the group name and does not look at
			// the group's role.
			if ("Administrators".equals(migratedUserGroup.getName())) {
				foundAdministratorGroup = true;
			}
			usernames.forEach(migratedUserGroup::addUser);

			rawMigratedUserGroups.add(StringUtils.stringToBytes(migratedUserGroup.getName()),
					classNameMigrator.serialize(migratedUserGroup));

			// Each group's role assignments go to the permission store right away, keyed by group
			// name, while the group itself waits in the batch.
			assignDefaultRoles(permissionStore, unmigratedGroup);
		}
		// migrate declares only StorageException, so the MigrationException is wrapped in one;
		// because the batch put below is skipped, no migrated group is written in this case.
		if (!foundAdministratorGroup) {
			throw new StorageException(new MigrationException(
					"Administrators group is missing. Please recreate a default group with role ADMIN called 'Administrators' before backup import."));
		}
		migratedUserGroupStore.put(rawMigratedUserGroups);
	}

	/**
	 * Builds a role schema holding every default changeable project role and global role, and
	 * stores it serialized under the fixed role-schema key.
	 */
	private void writeDefaultRoleSchema(ConvenientStore permissionStore) throws StorageException {
		UnmigratedV62RoleSchema roleSchema = new UnmigratedV62RoleSchema();
		for (UnmigratedV62ProjectRole role : UnmigratedV62DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			roleSchema.setProjectRole(null, role);
		}
		for (UnmigratedV62GlobalRole role : UnmigratedV62DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			roleSchema.setGlobalRole(null, role);
		}
		permissionStore.putWithString(UnmigratedV62PermissionIndexKeyUtils.createRoleSchemaKey(),
				classNameMigrator.serialize(roleSchema));
	}

	private void assignDefaultRoles(ConvenientStore permissionStore, UnmigratedV45UserGroup unmigratedGroup)
			throws StorageException {
		String groupName = unmigratedGroup.getName();
		MigratedV45SubjectRoleAssignments roleAssignments = new MigratedV45SubjectRoleAssignments(
				MigratedV45ESubjectType.GROUP, groupName);

		// Maps each old role to new assignments: ADMIN gets instance-wide roles; BUILD, DEVELOPER
		// and PROJECT_LEAD each get the same-named default project role on the group's listed
		// projects; PROJECT_ADMIN gets project admin on those projects plus several global roles.
		// A null role makes the switch throw NullPointerException.
		switch (unmigratedGroup.getRole()) {
		case ADMIN:
			assignAdminRoles(roleAssignments);
			break;
		case BUILD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.BUILD);
			break;
		case DEVELOPER:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.DEVELOPER);
			break;
		case PROJECT_LEAD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_LEAD);
			break;
		case PROJECT_ADMIN:
			assignProjectAdminRoles(unmigratedGroup, roleAssignments);
			break;
		default:
			CCSMAssert.fail("Unexpected ERole value.");
			break;
		}
		// The record is written even when no role was added, for example a BUILD group whose
		// project list is empty.
		permissionStore.putWithString(
				UnmigratedV62PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, groupName),
				classNameMigrator.serialize(roleAssignments));
	}

	/**
	 * Gives PROJECT_ADMIN on each listed project, and also globally as a project role, together
	 * with OWNER over analysis profiles and metric threshold configurations and the project
	 * creator global role.
	 */
	private void assignProjectAdminRoles(UnmigratedV45UserGroup unmigratedGroup,
			MigratedV45SubjectRoleAssignments roleAssignments) {
		assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalBasicRole(MigratedV45EBasicPermissionScope.ANALYSIS_PROFILES,
				MigratedV62EBasicRole.OWNER);
		roleAssignments.addGlobalBasicRole(MigratedV45EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				MigratedV62EBasicRole.OWNER);
		roleAssignments.addGlobalRole(MigratedV62DefaultGlobalRoles.PROJECT_CREATOR);
	}

	/**
	 * The group's project list is not consulted: administrators get instance admin, global project
	 * admin and OWNER on every basic permission scope that MigratedV45EBasicPermissionScope
	 * defines.
	 */
	private static void assignAdminRoles(MigratedV45SubjectRoleAssignments roleAssignments) {
		roleAssignments.addGlobalRole(MigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		Arrays.stream(MigratedV45EBasicPermissionScope.values())
				.forEach(scope -> roleAssignments.addGlobalBasicRole(scope, MigratedV62EBasicRole.OWNER));
	}

	/**
	 * Adds one project-role entry per project in the group's list, so a group listing projects "a"
	 * and "b" with DEVELOPER receives two entries, and an empty list receives none.
	 */
	private static void assignRoleOnProjects(UnmigratedV45UserGroup unmigratedGroup,
			MigratedV45SubjectRoleAssignments roleAssignments, ProjectRole projectRole) {
		unmigratedGroup.getProjects().forEach(project -> roleAssignments.addProjectRole(project, projectRole));
	}
}
