// Stand-in for the host engine's org.solmerio.engine.persistence.index.IGlobalIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Marks an index that is shared by all projects. */
public interface IGlobalIndex {
	// marker
}
