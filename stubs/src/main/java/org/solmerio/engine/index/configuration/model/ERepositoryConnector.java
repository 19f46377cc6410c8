// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ERepositoryConnector (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.util.EnumSet;

/** The kinds of source code repositories a project can connect to. */
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** ABAP Git. */
	ABAP_GIT("ABAP Git"),

	/** Artifactory. */
	ARTIFACTORY("Artifactory"),

	/** Artificial Merge Request. */
	ARTIFICIAL_MERGE_REQUEST("Artificial Merge Request"),

	/** Azure DevOps Git. */
	AZURE_DEVOPS_GIT("Azure DevOps Git"),

	/** Bitbucket Cloud. */
	BITBUCKET("Bitbucket Cloud"),

	/** Bitbucket Server. */
	BITBUCKET_SERVER("Bitbucket Server"),

	/** File System. */
	FILE_SYSTEM("File System"),

	/** Gerrit. */
	GERRIT("Gerrit"),

	/** Git. */
	GIT("Git"),

	/** GitHub. */
	GITHUB("GitHub"),

	/** GitLab. */
	GITLAB("GitLab"),

	/** Multi-Version File System. */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System"),

	/** Amazon S3. */
	S3("Amazon S3"),

	/** SCM-Manager. */
	SCM_MANAGER("SCM-Manager"),

	/** Subversion. */
	SVN("Subversion"),

	/** Azure DevOps TFVC. */
	TFS("Azure DevOps TFVC");

	/** The name shown to users, also the type name in connector configurations. */
	private final String readableName;

	ERepositoryConnector(String readableName) {
		this.readableName = readableName;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns the connector with the given readable name, or null if there is none. */
	public static ERepositoryConnector findByReadableName(String readableName) {
		for (ERepositoryConnector connector : values()) {
			if (connector.readableName.equals(readableName)) {
				return connector;
			}
		}
		return null;
	}

	/** Returns whether the given connector reads a Git repository (commits identified by hashes). */
	public static boolean isGitBasedConnector(ERepositoryConnector connector) {
		return connector != null && EnumSet.of(ABAP_GIT, ARTIFICIAL_MERGE_REQUEST, AZURE_DEVOPS_GIT, BITBUCKET,
				BITBUCKET_SERVER, GERRIT, GIT, GITHUB, GITLAB, SCM_MANAGER).contains(connector);
	}
}
