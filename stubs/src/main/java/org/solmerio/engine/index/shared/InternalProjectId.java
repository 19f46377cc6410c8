// Stand-in for the host engine's org.solmerio.engine.index.shared.InternalProjectId (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/** The internal id of a project, which stays the same when public ids change. */
public class InternalProjectId implements IProjectId, Serializable, Comparable<InternalProjectId> {

	private static final long serialVersionUID = 1L;

	/** The id. */
	private final String id;

	/** Creates the id. */
	public InternalProjectId(String id) {
		this.id = Objects.requireNonNull(id);
	}

	/** Creates a new unique id. */
	public static InternalProjectId create() {
		return new InternalProjectId(UUID.randomUUID().toString());
	}

	@Override
	@JsonValue
	public String asText() {
		return id;
	}

	@Override
	public int compareTo(InternalProjectId other) {
		return id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof InternalProjectId && id.equals(((InternalProjectId) other).id);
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
