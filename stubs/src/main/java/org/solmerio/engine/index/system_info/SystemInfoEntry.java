// Stand-in for the host engine's org.solmerio.engine.index.system_info.SystemInfoEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.io.Serializable;

/** A key and its value (as text) shown in the system information. */
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The key. */
	private final String key;

	/** The value, as text. */
	private final String value;

	/** Constructor. */
	public SystemInfoEntry(String key, Object value) {
		this.key = key;
		this.value = String.valueOf(value);
	}

	/** Returns the key. */
	public String getKey() {
		return key;
	}

	/** Returns the value, as text. */
	public String getValue() {
		return value;
	}

}
