// Stand-in for the host engine's org.solmerio.lib.commons.factory.IFactory (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.factory;

/**
 * Creates objects.
 *
 * @param <T>
 *            the type of the objects.
 * @param <X>
 *            the exception creating may throw.
 */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates an object. */
	T create() throws X;
}
