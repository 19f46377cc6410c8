// Stand-in for the host engine's org.solmerio.lib.simulink.util.StateflowUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.util;

/** Stand-in for the engine's StateflowUtils. */
public class StateflowUtils {
}
