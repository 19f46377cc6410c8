// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.QualifiedNameLocation (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

/** The location of a finding given by the qualified name of a program element in a file. */
public class QualifiedNameLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	private final String qualifiedName;

	/** Creates the location of the element with the qualified name in the file with the uniform path. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath) {
		super(uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name of the element. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(qualifiedName, ((QualifiedNameLocation) other).qualifiedName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), qualifiedName);
	}

	@Override
	public String toString() {
		return getUniformPath() + ":" + qualifiedName;
	}
}
