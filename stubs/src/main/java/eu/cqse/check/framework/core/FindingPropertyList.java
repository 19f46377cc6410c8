// Stand-in for the host engine's eu.cqse.check.framework.core.FindingPropertyList (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Properties (name and value) to attach to a finding, in the order they were added. */
public class FindingPropertyList implements Iterable<Map.Entry<String, String>> {

	/** The properties. */
	private final Map<String, String> properties = new LinkedHashMap<>();

	/** Adds a property (replacing one of the same name). */
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		return properties.entrySet().iterator();
	}
}
