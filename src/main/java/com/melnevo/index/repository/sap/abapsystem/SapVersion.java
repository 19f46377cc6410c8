package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the ABAP and connector versions of one SAP system, each replaced by "unknown" when null.
 */
public class SapVersion {

	/**
	 * ABAP version, {@link #UNKNOWN} if not available.
	 */
	private final String abapVersion;

	/**
	 * Version of the SAP connector. {@link #UNKNOWN} if not available.
	 */
	private final String connectorVersion;

	private static final String UNKNOWN = "unknown";

	public SapVersion(String abapVersion, String connectorVersion) {
		// Null is stored as "unknown" so that the frequency counts give missing versions a bucket
		// of their own.
		this.abapVersion = StringUtils.defaultIfNull(abapVersion, UNKNOWN);
		this.connectorVersion = StringUtils.defaultIfNull(connectorVersion, UNKNOWN);
	}

	/** See {@link #abapVersion} */
	public String getAbapVersion() {
		return abapVersion;
	}

	/** See {@link #connectorVersion} */
	public String getConnectorVersion() {
		return connectorVersion;
	}

}
