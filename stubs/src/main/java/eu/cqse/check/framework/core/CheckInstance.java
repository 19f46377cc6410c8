// Stand-in for the host engine's eu.cqse.check.framework.core.CheckInstance (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** Stand-in for the engine's CheckInstance. */
public class CheckInstance {
}
