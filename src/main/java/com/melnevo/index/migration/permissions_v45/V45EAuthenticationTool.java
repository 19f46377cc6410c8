package com.melnevo.index.migration.permissions_v45;

/** Migration-local copy of the tools users authenticate with, as of version 45. */
public enum V45EAuthenticationTool {

	/** Melnevo. */
	MELNEVO,

	/** Ldap. */
	LDAP,

	/** Crowd. */
	CROWD,

	/** Saml. */
	SAML,

	/** Oidc. */
	OIDC
}
