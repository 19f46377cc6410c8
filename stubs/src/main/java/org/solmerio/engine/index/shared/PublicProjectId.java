// Stand-in for the host engine's org.solmerio.engine.index.shared.PublicProjectId (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;

/** A public id of a project, as users give it (the primary id or an alias). */
public class PublicProjectId extends ProjectIdBase implements IProjectId, Serializable, Comparable<PublicProjectId> {

	private static final long serialVersionUID = 1L;

	/** The id. */
	private final String id;

	/** Creates the id. */
	public PublicProjectId(String id) {
		this.id = Objects.requireNonNull(id);
	}

	@Override
	@JsonValue
	public String asText() {
		return id;
	}

	/** Returns whether the id is empty (no project given). */
	public boolean isNull() {
		return id.isEmpty();
	}

	@Override
	public int compareTo(PublicProjectId other) {
		return id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PublicProjectId && id.equals(((PublicProjectId) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
