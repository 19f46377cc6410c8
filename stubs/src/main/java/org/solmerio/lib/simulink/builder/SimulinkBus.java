// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkBus (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A Simulink.Bus object: its elements. */
public class SimulinkBus extends SimulinkDataDictionaryEntryBase {

	private static final long serialVersionUID = 1L;

	/** The elements. */
	private final List<SimulinkBusElement> busElements;

	/** Constructor. */
	public SimulinkBus(List<SimulinkBusElement> busElements) {
		super("Bus");
		this.busElements = new ArrayList<>(busElements);
	}

	/** Returns the elements. */
	public List<SimulinkBusElement> getBusElements() {
		return Collections.unmodifiableList(busElements);
	}
}
