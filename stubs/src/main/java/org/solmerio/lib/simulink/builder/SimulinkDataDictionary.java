// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkDataDictionary (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A Simulink data dictionary (.sldd): its entries (variables, parameters, signals, buses) by name. */
public class SimulinkDataDictionary implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the dictionary file. */
	private final String uniformPath;

	/** The entries by name. */
	private final HashMap<String, SimulinkDataDictionaryEntryBase> entries = new HashMap<>();

	/** Constructor. */
	public SimulinkDataDictionary(String uniformPath, Map<String, SimulinkDataDictionaryEntryBase> entries) {
		this.uniformPath = uniformPath;
		this.entries.putAll(entries);
	}

	/** Returns the uniform path of the dictionary file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the entry with the name, or {@code null}. */
	public SimulinkDataDictionaryEntryBase getEntry(String name) {
		return entries.get(name);
	}
}
