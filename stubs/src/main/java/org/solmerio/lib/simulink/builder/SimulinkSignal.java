// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkSignal (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** A Simulink.Signal object: the data type of the signals resolving to it. */
public class SimulinkSignal extends SimulinkDataDictionaryEntryBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkSignal(String dataType) {
		super(dataType);
	}
}
