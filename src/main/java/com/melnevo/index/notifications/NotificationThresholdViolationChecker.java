package com.melnevo.index.notifications;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Checks the value of a metric on a path at the revision of a notification context against thresholds. A numeric value
 * violates a threshold it exceeds; an assessment violates a red (yellow) threshold if its share of red (yellow) exceeds
 * it. Paths already reported (the given set) are not reported again.
 */
public class NotificationThresholdViolationChecker {

	/** The metric. */
	private final String metricName;

	/** The path whose value is checked. */
	private final String uniformPath;

	/** The context of the revision. */
	private final NotificationContext notificationContext;

	/** The paths already reported; a violation adds its path. */
	private final Set<String> reportedPaths;

	/** The user the rule belongs to. */
	private final User currentUser;

	/** Constructor. */
	public NotificationThresholdViolationChecker(String metricName, String uniformPath,
			NotificationContext notificationContext, Set<String> reportedPaths, User currentUser) {
		this.metricName = metricName;
		this.uniformPath = uniformPath;
		this.notificationContext = notificationContext;
		this.reportedPaths = reportedPaths;
		this.currentUser = currentUser;
	}

	/** Returns whether (and how) the metric value violates the threshold of the type. */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double threshold,
			ENotificationThresholdType thresholdType) throws StorageException {
		Double value = getValue(thresholdType);
		// The comparison is strict, so a value equal to the threshold is no violation. A missing
		// value never violates. A path already in the set is not reported again, even for another
		// threshold type.
		boolean violated = value != null && value > threshold && !reportedPaths.contains(uniformPath);
		if (violated) {
			// This changes the caller's set, so checkers that share one set report each path at
			// most once between them.
			reportedPaths.add(uniformPath);
		}
		// An info is returned even when nothing is violated, and its value may then be null.
		return new NotificationThresholdViolationInfo(metricName, uniformPath, value, threshold, thresholdType,
				violated);
	}

	/** Returns the value to compare with a threshold of the type, or {@code null} if the path has none. */
	private Double getValue(ENotificationThresholdType thresholdType) throws StorageException {
		// The strategy is chosen per path and supplies both the schema and the entry read below.
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(path,
				notificationContext.getProjectStorageSystem());
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema();
		int position = schema.getValuePosition(metricName);
		MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(path,
				IndexUtils.createReadHistoryAccessOption(notificationContext.getCommit()),
				notificationContext.getGlobalStorageSystem(), currentUser);
		// An unknown metric (negative position) and a path without an entry both give no value.
		if (position < 0 || entry == null) {
			return null;
		}
		Object value = entry.getValue(position);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// An assessment has no single number to compare with a VALUE threshold, so it gives null
		// there. For RED or YELLOW, the share of that color is compared.
		if (value instanceof Assessment && thresholdType != ENotificationThresholdType.VALUE) {
			Map<ETrafficLightColor, Integer> counts = ((Assessment) value).getCounts();
			int total = counts.values().stream().mapToInt(Integer::intValue).sum();
			ETrafficLightColor color = thresholdType == ENotificationThresholdType.RED ? ETrafficLightColor.RED
					: ETrafficLightColor.YELLOW;
			// The share is the count of the color over all counts. For example, 3 red out of 12
			// gives 0.25. An assessment with no counts gives 0, which never exceeds a non-negative
			// threshold.
			return total == 0 ? 0 : counts.getOrDefault(color, 0) / (double) total;
		}
		return null;
	}
}
