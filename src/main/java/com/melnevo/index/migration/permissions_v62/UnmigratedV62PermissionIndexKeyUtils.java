package com.melnevo.index.migration.permissions_v62;

import org.solmerio.engine.index.shared.ESubjectType;

/** Migration-local copy of the keys of the permission index of version 62. */
public class UnmigratedV62PermissionIndexKeyUtils {

	/** The key of the role schema. */
	private static final String ROLE_SCHEMA_KEY = "role-schema";

	/** The prefix of the keys of role assignments. */
	private static final String ROLE_ASSIGNMENT_PREFIX = "assignment#";

	/** Returns the key of the role schema. */
	public static String createRoleSchemaKey() {
		return ROLE_SCHEMA_KEY;
	}

	/** Returns the key of the role assignments of the subject. */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectName) {
		// Builds "assignment#" + the type constant's name + "#" + subjectName. A '#' inside the
		// subject name is kept as is, and a null type throws NullPointerException.
		return ROLE_ASSIGNMENT_PREFIX + subjectType.name() + "#" + subjectName;
	}
}
