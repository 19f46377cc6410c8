// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ERepositoryConnector (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's ERepositoryConnector. */
public enum ERepositoryConnector {

	/** Abap git. */
	ABAP_GIT,

	/** Artifactory. */
	ARTIFACTORY,

	/** Artificial merge request. */
	ARTIFICIAL_MERGE_REQUEST,

	/** Azure devops git. */
	AZURE_DEVOPS_GIT,

	/** Bitbucket. */
	BITBUCKET,

	/** Bitbucket server. */
	BITBUCKET_SERVER,

	/** File system. */
	FILE_SYSTEM,

	/** Gerrit. */
	GERRIT,

	/** Git. */
	GIT,

	/** Github. */
	GITHUB,

	/** Gitlab. */
	GITLAB,

	/** Multi version file system. */
	MULTI_VERSION_FILE_SYSTEM,

	/** S3. */
	S3,

	/** Scm manager. */
	SCM_MANAGER,

	/** Tfs. */
	TFS;
}
