// Stand-in for the host engine's org.solmerio.lib.simulink.types.SimulinkDataTypeUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.types;

/** Stand-in for the engine's SimulinkDataTypeUtils. */
public class SimulinkDataTypeUtils {
}
