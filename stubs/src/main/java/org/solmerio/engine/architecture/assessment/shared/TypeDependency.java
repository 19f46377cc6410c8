// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.shared.TypeDependency (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;
import java.util.Objects;

/** A dependency of a source type (or file) on a target type (or file). */
public class TypeDependency implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The source. */
	private final String source;

	/** The target. */
	private final String target;

	/** Creates the dependency. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the source. */
	public String getSource() {
		return source;
	}

	/** Returns the target. */
	public String getTarget() {
		return target;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TypeDependency && source.equals(((TypeDependency) other).source)
				&& target.equals(((TypeDependency) other).target);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}

	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
