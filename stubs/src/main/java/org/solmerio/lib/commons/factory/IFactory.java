// Stand-in for the host engine's org.solmerio.lib.commons.factory.IFactory (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.factory;

/** Stand-in for the engine's IFactory. */
public interface IFactory<T, U> {
}
