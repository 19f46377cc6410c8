// Stand-in for the host engine's org.solmerio.engine.index.shared.ProjectIdBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Base class of the project ids; {@link #toString()} gives the id as text. */
public abstract class ProjectIdBase implements IProjectId, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return asText();
	}
}
