// Stand-in for the host engine's org.solmerio.engine.index.shared.IProjectId (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** The id of a project: a public id (name or alias) or the internal id. */
public interface IProjectId {

	/** Returns the id as text. */
	String asText();
}
