// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkDataDictionary (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** Stand-in for the engine's SimulinkDataDictionary. */
public class SimulinkDataDictionary {
}
