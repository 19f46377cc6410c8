// Stand-in for the host engine's org.solmerio.engine.index.shared.ExternalDependencyInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** The dependencies of one element found by an external analysis: their targets and where in the element they are. */
public class ExternalDependencyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The dependencies. */
	@JsonProperty("dependencies")
	private final List<Dependency> dependencies;

	/** Creates the info. */
	@JsonCreator
	public ExternalDependencyInfo(@JsonProperty("dependencies") List<Dependency> dependencies) {
		this.dependencies = new ArrayList<>(dependencies);
	}

	/** Returns the dependencies (changeable). */
	public List<Dependency> getDependencies() {
		return dependencies;
	}

	/** A dependency: its target (e.g. a type or file) and the places in the element it comes from. */
	public static class Dependency implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The target of the dependency. */
		@JsonProperty("target")
		private final String target;

		/** The places in the element the dependency comes from. */
		@JsonProperty("locations")
		private final List<TextRegionLocation> locations;

		/** Creates the dependency. */
		@JsonCreator
		public Dependency(@JsonProperty("target") String target,
				@JsonProperty("locations") List<TextRegionLocation> locations) {
			this.target = target;
			this.locations = new ArrayList<>(locations);
		}

		/** Returns the target of the dependency. */
		public String getTarget() {
			return target;
		}

		/** Returns the places in the element the dependency comes from (changeable). */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}
}
