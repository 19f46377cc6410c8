// Stand-in for the host engine's eu.cqse.check.util.SimulinkCheckUtils (not part of this program): only the members this program calls.
package eu.cqse.check.util;

/** Stand-in for the engine's SimulinkCheckUtils. */
public class SimulinkCheckUtils {
}
