// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

/** Stand-in for the engine's KeyedObjectDescriberBase. */
public abstract class KeyedObjectDescriberBase {
}
