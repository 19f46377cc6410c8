// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

/** Stand-in for the engine's IKeyedObjectIndex. */
public interface IKeyedObjectIndex<T> {
}
