// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowChart (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

/** Stand-in for the engine's StateflowChart. */
public class StateflowChart {
}
