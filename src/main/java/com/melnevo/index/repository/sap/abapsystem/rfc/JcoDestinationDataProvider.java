package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;

import org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A Java Connector (JCo) {@link DestinationDataProvider} that is registered to
 * provide the connection information for a certain SAP configuration. It is a
 * Singleton that is registered to a JCo {@link Environment} and that
 * initializes JCo tool state properties with the information given in the
 * {@link AbapSystemDescription} and the {@link GlobalSapSystemConnectionOption}
 * of a SAP configuration.
 */
public class JcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/**
	 * The single instance of the {@link DestinationDataProvider}.
	 */
	private static JcoDestinationDataProvider instance;

	private JcoDestinationDataProvider() {
	}

	/**
	 * @return Returns the single instance of the {@link DestinationDataProvider}.
	 *         Creates such an instance if necessary.
	 */
	public static synchronized JcoDestinationDataProvider getInstance() {
		if (instance == null) {
			// JCo allows only one registered provider; this guards against another one having been
			// registered outside this singleton.
			CCSMAssert.isFalse(Environment.isDestinationDataProviderRegistered(),
					"No " + JcoDestinationDataProvider.class.getName() + " instance is set but the "
							+ Environment.class.getName() + " already has a "
							+ DestinationDataProvider.class.getName() + " registered.");
			instance = new JcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * @param configurationId
	 *            name of the SAP connection.
	 * @param systemDescription
	 *            {@link AbapSystemDescription} containing the server settings.
	 * @param globalSapOption
	 *            {@link GlobalSapSystemConnectionOption} containing global server
	 *            configuration.
	 */
	public synchronized void setPropertiesFromSystemDescription(String configurationId,
			AbapSystemDescription systemDescription, GlobalSapSystemConnectionOption globalSapOption)
			throws SapSystemCommunicationException {
		// Direct and load-balanced logons exclude each other, so the keys of the other mode are
		// removed; a destination that switched modes would otherwise keep stale values.
		if (systemDescription.isDirectConnection()) {
			setProperty(configurationId, "jco.client.sysnr", systemDescription.jcoSysnr);
			setProperty(configurationId, "jco.client.ashost", systemDescription.jcoAshost);
			removeProperty(configurationId, "jco.client.r3name");
			removeProperty(configurationId, "jco.client.group");
			removeProperty(configurationId, "jco.client.mshost");
			removeProperty(configurationId, "jco.client.msserv");
		} else {
			setProperty(configurationId, "jco.client.r3name", systemDescription.jcoR3Name);
			setProperty(configurationId, "jco.client.group", systemDescription.jcoGroup);
			setProperty(configurationId, "jco.client.mshost", systemDescription.jcoMshost);
			setProperty(configurationId, "jco.client.msserv", systemDescription.jcoMsserv);
			removeProperty(configurationId, "jco.client.sysnr");
			removeProperty(configurationId, "jco.client.ashost");
		}

		setProperty(configurationId, "jco.client.saprouter", systemDescription.jcoSaprouter);
		setProperty(configurationId, "jco.client.client", systemDescription.jcoClient);

		// With no password logon the user and password are left as they are; they are only removed
		// on the SSO path below.
		if (systemDescription.isPasswordLogon()) {
			setProperty(configurationId, "jco.client.passwd", systemDescription.jcoPasswd);
			setProperty(configurationId, "jco.client.user", systemDescription.jcoUser);
			removeProperty(configurationId, "jco.client.x509cert");
		}

		if (systemDescription.isSncEnabled) {
			setSncProperties(configurationId, systemDescription, globalSapOption);
		} else {
			// Explicitly turns SNC off so a value from an earlier SNC configuration does not
			// remain.
			setProperty(configurationId, "jco.client.snc_mode", "0");
		}
	}

	private void setSncProperties(String configurationId, AbapSystemDescription systemDescription,
			GlobalSapSystemConnectionOption globalSapOption) throws SapSystemCommunicationException {
		setProperty(configurationId, "jco.client.snc_mode", "1");
		// The quality of protection is fixed to 3 for every SNC connection.
		setProperty(configurationId, "jco.client.snc_qop", "3");
		setProperty(configurationId, "jco.client.snc_myname", systemDescription.jcoSncMyname);
		setProperty(configurationId, "jco.client.snc_partnername", systemDescription.jcoSncPartnername);
		setProperty(configurationId, "jco.client.snc_lib", globalSapOption.jcoSncLibrary);

		if (systemDescription.isSsoEnabledForSnc) {
			setProperty(configurationId, "jco.client.snc_sso", "1");
			try {
				String x509CertificateString = systemDescription.getX509CertificateString();
				setProperty(configurationId, "jco.client.x509cert", x509CertificateString);
				// With SSO the certificate replaces user and password, so those are removed to
				// keep JCo from using both.
				removeProperty(configurationId, "jco.client.passwd");
				removeProperty(configurationId, "jco.client.user");
			} catch (IOException e) {
				throw new SapSystemCommunicationException("Cannot read X.509 certificate file", e);
			}
		} else {
			setProperty(configurationId, "jco.client.snc_sso", "0");
		}
	}
}
