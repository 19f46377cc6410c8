// Stand-in for the host engine's org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.datahandler.simulink;

/** Stand-in for the engine's SimulinkPortLabelUtils. */
public class SimulinkPortLabelUtils {
}
