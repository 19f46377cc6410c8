package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The test gap trend of a project from a baseline up to an end commit, as an instance comparison snapshot holds it. */
@ExportToTypeScript
public class TgaTrend implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String BASELINE_PROPERTY = "baseline";
	private static final String END_COMMIT_PROPERTY = "endCommit";
	private static final String ELEMENTS_PROPERTY = "elements";

	/** The baseline timestamp. */
	@JsonProperty(BASELINE_PROPERTY)
	private final long baseline;

	/** The end commit. */
	@JsonProperty(END_COMMIT_PROPERTY)
	private final CommitDescriptor endCommit;

	/** The trend's points, in the order of their timestamps. */
	@JsonProperty(ELEMENTS_PROPERTY)
	private final ArrayList<TgaTrendElement> elements;

	/** Constructor. */
	@JsonCreator
	public TgaTrend(@JsonProperty(BASELINE_PROPERTY) long baseline,
			@JsonProperty(END_COMMIT_PROPERTY) CommitDescriptor endCommit,
			@JsonProperty(ELEMENTS_PROPERTY) List<TgaTrendElement> elements) {
		this.baseline = baseline;
		this.endCommit = endCommit;
		// The order is kept as given, not sorted. Callers must pass points in ascending timestamp
		// order, because lookups take the last point at or before a time.
		this.elements = new ArrayList<>(elements);
	}

	/** Returns the trend's points, in the order of their timestamps. */
	public List<TgaTrendElement> getElements() {
		// This is the internal list, not a copy, so changing it changes the trend.
		return elements;
	}

	/** A point of the trend: the number of methods in each test gap state at a time. */
	public static class TgaTrendElement implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String TIMESTAMP_PROPERTY = "timestamp";
		private static final String COUNTS_PROPERTY = "counts";

		/** The time of the point. */
		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long timestamp;

		/** The number of methods in each state. */
		@JsonProperty(COUNTS_PROPERTY)
		private final EnumMap<ETestGapState, Integer> counts;

		/** Constructor. */
		@JsonCreator
		public TgaTrendElement(@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
				@JsonProperty(COUNTS_PROPERTY) Map<ETestGapState, Integer> counts) {
			this.timestamp = timestamp;
			// Copied into an EnumMap, so only test gap states are keys and they iterate in enum
			// order. A null map throws.
			this.counts = new EnumMap<>(ETestGapState.class);
			this.counts.putAll(counts);
		}

		/** Creates the point of an entry of a computed trend. */
		public static TgaTrendElement of(TgaTrendComputer.TgaTrendEntry entry) {
			// The point takes the entry's timestamp and counts as they are.
			return new TgaTrendElement(entry.timestamp(), entry.counts());
		}

		/** Returns the time of the point. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the number of methods in the state (0 if none). */
		public int getCount(ETestGapState state) {
			// A state missing from the map counts as 0, so trends whose maps hold different states
			// still compare state by state.
			return counts.getOrDefault(state, 0);
		}
	}
}
