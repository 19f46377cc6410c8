// Stand-in for the host engine's org.solmerio.lib.commons.version.Version (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.version;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A version number of the form major.minor; ordered by major, then minor. */
public class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The major version. */
	@JsonProperty("major")
	private final int major;

	/** The minor version. */
	@JsonProperty("minor")
	private final int minor;

	/** Constructor. */
	@JsonCreator
	public Version(@JsonProperty("major") int major, @JsonProperty("minor") int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public int compareTo(Version other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		return Integer.compare(minor, other.minor);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version && compareTo((Version) other) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
