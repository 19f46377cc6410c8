/*
 * Supplies the ScmManager connector's username from the stored external account credentials,
 * leaving all other behaviour to the web-hook based Git connector base.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Repository connector for ScmManager.
 */
public class ScmManagerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	@Override
	protected String getUsername() {
		return getExternalAccountCredentials().username;
	}
}
