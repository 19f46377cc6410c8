// Stand-in for the host engine's org.solmerio.engine.persistence.index.LongIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Stand-in for the engine's LongIndex. */
public class LongIndex {
}
