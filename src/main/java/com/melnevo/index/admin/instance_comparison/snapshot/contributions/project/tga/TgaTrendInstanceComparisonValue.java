package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link TgaTrend} as a compared value. Two trends differ where, at the same time, their numbers of methods per test
 * gap state differ; the difference reported is the point in time with the biggest deviation (the sum of the absolute
 * differences of the counts). Between two of its points, a trend keeps the counts of the earlier one.
 */
public class TgaTrendInstanceComparisonValue implements IInstanceComparisonValue {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The trend. */
	private final TgaTrend trend;

	/** Constructor. */
	public TgaTrendInstanceComparisonValue(TgaTrend trend) {
		this.trend = trend;
	}

	@Override
	public Optional<InstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal) {
		String key = TestGapAnalysisComparisonContribution.TGA_TREND_KEY;
		// The other instance has no trend. The last point is reported against NOT_FOUND, and the
		// local side always goes in the first column.
		if (other == null) {
			List<TgaTrend.TgaTrendElement> elements = trend.getElements();
			// This is the last point only because points are in ascending timestamp order.
			String value = elements.isEmpty() ? "empty trend"
					: describe(elements.get(elements.size() - 1).getTimestamp(), elements.get(elements.size() - 1));
			String notFound = InstanceComparisonContributionBase.NOT_FOUND;
			return Optional.of(selfIsLocal ? new InstanceComparisonDiffEntry(key, value, notFound)
					: new InstanceComparisonDiffEntry(key, notFound, value));
		}
		// Another value type is logged and reported as no difference, not as an error.
		if (!(other instanceof TgaTrendInstanceComparisonValue otherTrendValue)) {
			LOGGER.warn("Received unsupported other instance ({}: {}) for key {}, that cannot be compared with this instance.",
					other.getClass(), other, key);
			return Optional.empty();
		}
		// Fixes local and remote so that the result's columns are the same whichever side the call
		// was made on.
		TgaTrend localTrend = selfIsLocal ? trend : otherTrendValue.trend;
		TgaTrend remoteTrend = selfIsLocal ? otherTrendValue.trend : trend;

		// The union of both trends' times, sorted and without duplicates, so each time is checked
		// once.
		TreeSet<Long> timestamps = new TreeSet<>();
		localTrend.getElements().forEach(element -> timestamps.add(element.getTimestamp()));
		remoteTrend.getElements().forEach(element -> timestamps.add(element.getTimestamp()));
		// Starting at 0 means only a positive deviation is recorded. With the strict comparison
		// below, a tie keeps the earliest time.
		long biggestDeviationTimestamp = 0;
		int biggestDeviation = 0;
		for (long timestamp : timestamps) {
			int deviation = 0;
			for (ETestGapState state : ETestGapState.values()) {
				// Example: local has 3 untested change and 5 unchanged, remote has 1 and 6, giving
				// |3-1| + |5-6| = 3. Before a trend's first point all its counts are 0.
				deviation += Math.abs(getCount(localTrend, timestamp, state) - getCount(remoteTrend, timestamp, state));
			}
			if (deviation > biggestDeviation) {
				biggestDeviation = deviation;
				biggestDeviationTimestamp = timestamp;
			}
		}
		// Equal trends, or two empty trends, give no difference.
		if (biggestDeviation == 0) {
			return Optional.empty();
		}
		// Both sides are described at the same time. A side with no point yet reads "no methods".
		return Optional.of(new InstanceComparisonDiffEntry(key,
				describe(biggestDeviationTimestamp, getElementAt(localTrend, biggestDeviationTimestamp)),
				describe(biggestDeviationTimestamp, getElementAt(remoteTrend, biggestDeviationTimestamp))));
	}

	/** Returns the trend's last point at or before the timestamp, {@code null} if there is none. */
	private static TgaTrend.@Nullable TgaTrendElement getElementAt(TgaTrend trend, long timestamp) {
		// A linear scan on every call. getCount runs it for each state at each time, so the cost
		// grows as times × states × points.
		TgaTrend.TgaTrendElement result = null;
		for (TgaTrend.TgaTrendElement element : trend.getElements()) {
			// The comparison is <=, so among points with equal times the later one in the list
			// wins. This relies on ascending order.
			if (element.getTimestamp() <= timestamp) {
				result = element;
			}
		}
		return result;
	}

	/** Returns the trend's number of methods in the state at the timestamp. */
	private static int getCount(TgaTrend trend, long timestamp, ETestGapState state) {
		TgaTrend.TgaTrendElement element = getElementAt(trend, timestamp);
		if (element == null) {
			return 0;
		}
		return element.getCount(state);
	}

	/** Describes the counts of the point at the time, e.g. "2024-01-01T00:00:00Z: 3 untested change, 5 unchanged". */
	private static String describe(long timestamp, TgaTrend.@Nullable TgaTrendElement element) {
		StringJoiner counts = new StringJoiner(", ");
		if (element != null) {
			for (ETestGapState state : ETestGapState.values()) {
				// States with a count of 0 are left out of the description.
				if (element.getCount(state) > 0) {
					counts.add(element.getCount(state) + " "
							+ TestGapAnalysisComparisonContribution.getTestGapStateDescription(state));
				}
			}
		}
		// Instant prints ISO-8601 in UTC. With no counts left, "no methods" is shown.
		return Instant.ofEpochMilli(timestamp) + ": " + (counts.length() == 0 ? "no methods" : counts.toString());
	}
}
