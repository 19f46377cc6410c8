// Stand-in for the host engine's org.solmerio.engine.abap.UniqueAbapElementName (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

import java.util.Objects;

/** Names an ABAP element uniquely in its system: by its object type and its (upper-case) name. */
public class UniqueAbapElementName {

	/** The object type. */
	private final EAbapObjectType objectType;

	/** The name, upper case. */
	private final String name;

	/** Constructor. */
	public UniqueAbapElementName(EAbapObjectType objectType, String name) {
		this.objectType = Objects.requireNonNull(objectType);
		this.name = name.toUpperCase();
	}

	/** Returns the object type. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniqueAbapElementName that && objectType == that.objectType && name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectType, name);
	}

	@Override
	public String toString() {
		return objectType + " " + name;
	}
}
