package com.melnevo.index.repository.base;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Base class for credentials based repository connectors whose revisions are integer numbers, such as SVN and TFS.
 */
public abstract class CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** Constructor */
	protected CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/** A revision is a non-negative integer number. */
	@Override
	protected boolean validateRevision(String revision) {
		try {
			// Surrounding whitespace is ignored and values beyond the long range fail; " 42 " is
			// valid, "-1" and "1.5" are not.
			return Long.parseLong(revision.trim()) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
