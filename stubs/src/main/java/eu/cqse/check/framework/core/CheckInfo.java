// Stand-in for the host engine's eu.cqse.check.framework.core.CheckInfo (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** Stand-in for the engine's CheckInfo. */
public class CheckInfo {
}
