package com.melnevo.index.search;

import java.io.Serializable;
import java.util.Objects;

/** The source of search tokens: a type and the id of the source within that type (e.g. a uniform path). */
public class SearchSource implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates type and id in the {@link #toKey() key}. */
	private static final char KEY_SEPARATOR = ':';

	/** The type of the source. */
	private final ESearchTokenSourceType type;

	/** The id of the source within its type. */
	private final String id;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType type, String id) {
		this.type = type;
		this.id = id;
	}

	/** Returns the type of the source. */
	public ESearchTokenSourceType getType() {
		return type;
	}

	/** Returns the id of the source within its type. */
	public String getId() {
		return id;
	}

	/** Returns the key under which the tokens of this source are stored in the {@link CodeSearchIndex}. */
	public String toKey() {
		return type.name() + KEY_SEPARATOR + id;
	}

	/** Returns the source whose {@link #toKey() key} is given. */
	public static SearchSource fromKey(String key) {
		// Only the first ':' splits the key, so the id may contain ':'. For example, "CODE:a:b"
		// gives type CODE and id "a:b". A key without ':' makes substring throw.
		int separator = key.indexOf(KEY_SEPARATOR);
		return new SearchSource(ESearchTokenSourceType.valueOf(key.substring(0, separator)),
				key.substring(separator + 1));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SearchSource)) {
			return false;
		}
		SearchSource otherSource = (SearchSource) other;
		// Requires a non-null id on this side.
		return type == otherSource.type && id.equals(otherSource.id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals. The inverter's HashSet of changed sources relies on this.
		return Objects.hash(type, id);
	}

	@Override
	public String toString() {
		return toKey();
	}
}
