// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkMatrix (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

/** Stand-in for the engine's SimulinkMatrix. */
public class SimulinkMatrix {
}
