// Stand-in for the host engine's org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.accounts;

/** Stand-in for the engine's ICredentialsBasedConnectorDescriptor. */
public interface ICredentialsBasedConnectorDescriptor {
}
