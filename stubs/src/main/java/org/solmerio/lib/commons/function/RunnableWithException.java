// Stand-in for the host engine's org.solmerio.lib.commons.function.RunnableWithException (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.function;

/** A runnable that may throw a checked exception. */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs the action. */
	void run() throws E;
}
