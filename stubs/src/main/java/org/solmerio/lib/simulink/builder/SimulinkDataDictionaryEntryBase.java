// Stand-in for the host engine's Simulink data dictionary entries (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

import java.io.Serializable;

/** An entry of a data dictionary with a data type. */
public abstract class SimulinkDataDictionaryEntryBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The data type, e.g. "int8" or "auto". */
	private final String dataType;

	/** Creates the entry with the data type. */
	protected SimulinkDataDictionaryEntryBase(String dataType) {
		this.dataType = dataType;
	}

	/** Returns the data type, e.g. "int8" or "auto". */
	public String getDataType() {
		return dataType;
	}
}
