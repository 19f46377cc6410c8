// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.ext.DestinationDataProvider;

/** A JCo destination data provider that keeps the connection properties of each destination in memory. */
public abstract class JcoDestinationDataProviderBase implements DestinationDataProvider {

	/** The properties by destination name. */
	private final Map<String, Properties> propertiesByDestination = new ConcurrentHashMap<>();

	@Override
	public Properties getDestinationProperties(String destinationName) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties == null) {
			return null;
		}
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	/** Sets a property of the destination; a {@code null} value removes it. */
	protected void setProperty(String destinationName, String key, String value) {
		if (value == null) {
			removeProperty(destinationName, key);
			return;
		}
		propertiesByDestination.computeIfAbsent(destinationName, name -> new Properties()).setProperty(key, value);
	}

	/** Removes a property of the destination. */
	protected void removeProperty(String destinationName, String key) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties != null) {
			properties.remove(key);
		}
	}
}
