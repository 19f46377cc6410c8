// Stand-in for the host engine's org.solmerio.engine.index.shared.MergeRequestIdentifier (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a merge request: the repository (name or connector identifier) it belongs to and its id there. The text
 * form is {@code <repository>:<id>}.
 */
public class MergeRequestIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The repository the merge request belongs to. */
	public final String repositoryName;

	/** The id of the merge request in the repository. */
	public final long id;

	/** Constructor. */
	public MergeRequestIdentifier(String repositoryName, long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/** Parses the text form written by {@link #toString()}. */
	public static MergeRequestIdentifier fromString(String text) {
		int separator = text.lastIndexOf(':');
		if (separator < 0) {
			throw new IllegalArgumentException("Not a merge request identifier: " + text);
		}
		return new MergeRequestIdentifier(text.substring(0, separator), Long.parseLong(text.substring(separator + 1)));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MergeRequestIdentifier)) {
			return false;
		}
		MergeRequestIdentifier identifier = (MergeRequestIdentifier) other;
		return id == identifier.id && Objects.equals(repositoryName, identifier.repositoryName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	@Override
	public String toString() {
		return repositoryName + ":" + id;
	}
}
