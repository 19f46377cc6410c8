package com.melnevo.index.migration.permissions_v45;

import com.melnevo.index.migration.permissions_v62.MigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62GlobalRole;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** Migration-local copy of the roles assigned to a subject, as written since version 45. */
public class MigratedV45SubjectRoleAssignments implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The kind of subject. */
	private final MigratedV45ESubjectType subjectType;

	/** The name of the subject. */
	private final String subjectName;

	/** The names of the project roles by project. */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** The names of the project roles on all projects. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** The roles on basic permission scopes. */
	private final Map<MigratedV45EBasicPermissionScope, MigratedV62EBasicRole> globalBasicRoles = new EnumMap<>(
			MigratedV45EBasicPermissionScope.class);

	/** The names of the global roles. */
	private final Set<String> globalRoles = new HashSet<>();

	/** Creates the assignments of the subject. */
	public MigratedV45SubjectRoleAssignments(MigratedV45ESubjectType subjectType, String subjectName) {
		this.subjectType = subjectType;
		this.subjectName = subjectName;
	}

	/** Assigns the role on the project. */
	public void addProjectRole(String project, ProjectRole role) {
		// Roles are kept by name, so the same role on one project counts once; the set of a
		// project is created on first use.
		projectRoles.computeIfAbsent(project, key -> new HashSet<>()).add(role.getName());
	}

	/** Assigns the role on all projects. */
	public void addGlobalProjectRole(ProjectRole role) {
		globalProjectRoles.add(role.getName());
	}

	/** Assigns the role on the basic permission scope. */
	public void addGlobalBasicRole(MigratedV45EBasicPermissionScope scope, MigratedV62EBasicRole role) {
		// One role per scope: a later call for the same scope replaces the earlier role.
		globalBasicRoles.put(scope, role);
	}

	/** Assigns the global role. */
	public void addGlobalRole(MigratedV62GlobalRole role) {
		// Kept by readable name, not as the role object.
		globalRoles.add(role.getReadableName());
	}
}
