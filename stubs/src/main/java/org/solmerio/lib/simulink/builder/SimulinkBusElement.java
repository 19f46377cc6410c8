// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkBusElement (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** An element of a bus: its name and data type. */
public class SimulinkBusElement extends SimulinkDataDictionaryEntryBase {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** Constructor. */
	public SimulinkBusElement(String name, String dataType) {
		super(dataType);
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
