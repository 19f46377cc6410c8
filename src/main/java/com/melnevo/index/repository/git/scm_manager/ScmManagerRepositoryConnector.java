/*
 * Connects SCM-Manager repositories through the webhook-based git connector base, adding only the
 * rule for which username it reports.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * A repository connector for SCM-Manager.
 */
public class ScmManagerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

    /** Default constructor. */
    public ScmManagerRepositoryConnector() {
    }

    /** Constructor. */
    public ScmManagerRepositoryConnector(ScmManagerRepositoryConnectorDescriptor connectorDescriptor,
                                  GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
        super(connectorDescriptor, infoIndex, serverOptionIndex);
    }

    @Override
    protected String getUsername() {
        // The username is read from the external account credentials each time it is asked for.
        return getExternalAccountCredentials().username;
    }

}
