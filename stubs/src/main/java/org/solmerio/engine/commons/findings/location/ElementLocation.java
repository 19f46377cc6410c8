// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.ElementLocation (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

/** The location of a finding: a whole element (file), identified by its uniform path. */
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The location as given by the source of the finding (e.g. a file name in a report). */
	private final String location;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** Creates the location of the element with the given uniform path. */
	public ElementLocation(String uniformPath) {
		this(uniformPath, uniformPath);
	}

	/** Creates the location with the source's own location string and the uniform path. */
	public ElementLocation(String location, String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the location as text, as it is shown to users. */
	public String toLocationString() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		ElementLocation that = (ElementLocation) other;
		return Objects.equals(location, that.location) && Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, uniformPath);
	}

	@Override
	public String toString() {
		return uniformPath;
	}
}
