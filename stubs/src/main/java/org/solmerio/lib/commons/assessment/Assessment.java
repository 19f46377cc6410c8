// Stand-in for the host engine's org.solmerio.lib.commons.assessment.Assessment (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * An assessment: how much of something is rated in each traffic light color. In JSON it is an object from color names
 * to counts, e.g. {@code {"GREEN": 10, "RED": 2}}.
 */
public class Assessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The counts by color. */
	private final EnumMap<ETrafficLightColor, Integer> counts = new EnumMap<>(ETrafficLightColor.class);

	/** Adds the count to the color. */
	public void add(ETrafficLightColor color, int count) {
		counts.merge(color, count, Integer::sum);
	}

	/** Reads one color and its count from JSON. */
	@JsonAnySetter
	private void readCount(String color, int count) {
		add(ETrafficLightColor.valueOf(color), count);
	}

	/** Returns the counts by color. */
	@JsonAnyGetter
	public Map<ETrafficLightColor, Integer> getCounts() {
		return counts;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Assessment && counts.equals(((Assessment) other).counts);
	}

	@Override
	public int hashCode() {
		return counts.hashCode();
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}
