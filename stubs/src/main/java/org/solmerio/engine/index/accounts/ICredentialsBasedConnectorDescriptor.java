// Stand-in for the host engine's org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;

/** A connector that logs in with an account. */
public interface ICredentialsBasedConnectorDescriptor {

	/** Initializes the connector and resolves its account. */
	void init(ConfigurationInitializationContext context) throws ProjectConfigurationException;
}
