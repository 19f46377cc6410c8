// Stand-in for the host engine's org.solmerio.engine.persistence.distribution.ILockProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.distribution;

/** Stand-in for the engine's ILockProvider. */
public interface ILockProvider {
}
