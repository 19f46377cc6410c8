/*
 * Prepares connector descriptors that rely on stored access tokens: init keeps the context,
 * fetches the global storage system from it and opens the access token index there, and the
 * constructor hides the "Account" option.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * Stays null until init has run, as does accessTokenIndex.
	 */
	protected GlobalStorageSystem globalStorageSystem;

	protected AccessTokenIndex accessTokenIndex;

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Assigned before the try, so the context stays set even when opening the index fails.
		this.context = context;
		try {
			globalStorageSystem = context.getGlobalStorageSystem();
			accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
		} catch (StorageException e) {
			// Storage failures reach callers only as a configuration error.
			throw new ProjectConfigurationException(e);
		}
	}

	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		hideOption("Account");
	}

}
