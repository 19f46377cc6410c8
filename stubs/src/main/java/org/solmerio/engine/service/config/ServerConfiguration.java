// Stand-in for the host engine's org.solmerio.engine.service.config.ServerConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.service.config;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;

/** The configuration of a server instance: storage, distribution, workers and the service layer (HTTP/HTTPS). */
public class ServerConfiguration {

	/** The database. */
	private final DatabaseConfiguration databaseConfiguration;

	/** The distribution layer. */
	private final DistributionConfiguration distributionConfiguration;

	/** The number of workers. */
	private final int numWorkers;

	/** The host name the service binds to. */
	private final String bindHostname;

	/** The prefix of the service's URLs. */
	private final String urlPrefix;

	/** The HTTP port, -1 if HTTP is off. */
	private final int httpPort;

	/** The HTTPS port, -1 if HTTPS is off. */
	private final int httpsPort;

	/** The path of the key store of the HTTPS certificate. */
	private final String keyStorePath;

	/** The alias of the HTTPS certificate in the key store. */
	private final String certificateAlias;

	/** The log level of the service. */
	private final Level serviceLogLevel;

	/** Whether the service log names the users. */
	private final boolean serviceLogIncludeUsers;

	/** Constructor; a port of -1 turns its protocol off. */
	public ServerConfiguration(DatabaseConfiguration databaseConfiguration,
			DistributionConfiguration distributionConfiguration, int numWorkers, String bindHostname, String urlPrefix,
			int httpPort, int httpsPort, String keyStorePath, String certificateAlias, Level serviceLogLevel,
			boolean serviceLogIncludeUsers) {
		this.databaseConfiguration = databaseConfiguration;
		this.distributionConfiguration = distributionConfiguration;
		this.numWorkers = numWorkers;
		this.bindHostname = bindHostname;
		this.urlPrefix = urlPrefix;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.keyStorePath = keyStorePath;
		this.certificateAlias = certificateAlias;
		this.serviceLogLevel = serviceLogLevel;
		this.serviceLogIncludeUsers = serviceLogIncludeUsers;
	}

	/** Returns the database configuration. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns the distribution layer configuration. */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}

	/** Returns the number of workers. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the host name the service binds to. */
	public String getBindHostname() {
		return bindHostname;
	}

	/** Returns the prefix of the service's URLs. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns whether HTTP is on. */
	public boolean isHttpConfigured() {
		return httpPort != -1;
	}

	/** Returns the HTTP port. */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns whether HTTPS is on. */
	public boolean isHttpsConfigured() {
		return httpsPort != -1;
	}

	/** Returns the HTTPS port. */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Returns the path of the key store of the HTTPS certificate. */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** Returns the alias of the HTTPS certificate in the key store. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** Returns the log level of the service. */
	public Level getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns whether the service log names the users. */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}
}
