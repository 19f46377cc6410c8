// Stand-in for the host engine's org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Stand-in for the engine's LastChangeTrackingValueIndexBase. */
public abstract class LastChangeTrackingValueIndexBase<T> {
}
