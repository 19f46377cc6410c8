// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.ext.DestinationDataProvider (not served by any registry): only the members this program calls.
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Provides the connection properties of JCo destinations by name. */
public interface DestinationDataProvider {

	/** Returns the properties of the destination, or {@code null} if it is unknown. */
	Properties getDestinationProperties(String destinationName);
}
