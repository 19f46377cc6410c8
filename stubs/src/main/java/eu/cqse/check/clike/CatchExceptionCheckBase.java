// Stand-in for the host engine's eu.cqse.check.clike.CatchExceptionCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.clike;

/** Stand-in for the engine's CatchExceptionCheckBase. */
public abstract class CatchExceptionCheckBase {
}
