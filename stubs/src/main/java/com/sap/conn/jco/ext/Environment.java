// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.ext.Environment (not served by any registry): only the members this program calls.
package com.sap.conn.jco.ext;

/** The JCo environment, which holds the one registered {@link DestinationDataProvider}. */
public final class Environment {

	/** The registered provider, or {@code null}. */
	private static DestinationDataProvider destinationDataProvider;

	private Environment() {
		// static registry
	}

	/** Returns whether a provider is registered. */
	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}

	/** Registers the provider; only one provider may be registered. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("A DestinationDataProvider is already registered");
		}
		destinationDataProvider = provider;
	}
}
