// Stand-in for the host engine's org.solmerio.engine.persistence.index.IProjectIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** Marks an index that exists once per project. */
public interface IProjectIndex {
	// marker
}
