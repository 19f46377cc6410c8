// Stand-in for the host engine's eu.cqse.check.base.JavaThrowExceptionCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.base;

/** Base class of checks on the exceptions thrown in Java methods ({@code throw new X(...)}). */
public abstract class JavaThrowExceptionCheckBase extends ThrowExceptionCheckBase {
	// Java uses the statement form of the base class
}
