/*
 * Decides whether a configured metric at a project path crosses a notification threshold. matches
 * looks up the metric's value type in the metric directory schema for that path, then dispatches
 * on it. Numeric metrics are compared against a single number parsed from thresholdValue, and
 * assessment metrics against a yellow and a red number parsed from a comma-separated pair. Both
 * branches hand the comparison to a NotificationThresholdViolationChecker built from the rule's
 * metric name, path and user, and return its violation info unchanged. All fields are final and
 * are filled through the Jackson-annotated constructor.
 */
package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Rule for a metric value (absolute value or metric grade; i.e. the value type must be declared in
 * {@link EMetricValueType}). For metric assessments, see {@link MetricNotificationRule#matchesAssessment(NotificationContext)}.
 * The thresholds should be given as {@link java.lang.Double} strings, i.e. in US-English notation, e.g. 13.37. For
 * grades, we expect the format "&lt;yellow&gt;, &lt;red&gt;".
 */
@ExportToTypeScript
public class MetricNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are shared by the field annotations and the constructor parameters, so JSON
	 * written from a rule maps back onto the same constructor arguments.
	 */
	private static final String RULE_NAME_PROPERTY = "ruleName";
	private static final String PROJECT_NAME_PROPERTY = "projectName";
	private static final String METRIC_NAME_PROPERTY = "metricName";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";
	private static final String CURRENT_USER_PROPERTY = "currentUser";

	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String metricName;

	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final String thresholdValue;

	/**
	 * May be null; it is passed unchanged to the path conversion and to both checkers, and shows
	 * up as "null" in the missing-metric error message.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final @Nullable String uniformPath;

	@JsonProperty(CURRENT_USER_PROPERTY)
	private final User currentUser;

	/**
	 * Jackson calls this with the six property values; nothing is checked here, so a malformed
	 * threshold only surfaces when matches parses it.
	 */
	@JsonCreator
	protected MetricNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
									 @JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
									 @JsonProperty(METRIC_NAME_PROPERTY) String metricName,
									 @JsonProperty(THRESHOLD_VALUE_PROPERTY) String thresholdValue,
									 @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = uniformPath;
		this.currentUser = currentUser;
	}

	@Override
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The retrieval strategy is chosen from the converted path and the project's storage
		// system, and its schema describes the metrics available at that path.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory
				.getStrategy(UniformPathCompatibilityUtil.convert(uniformPath),
						notificationContext.getProjectStorageSystem())
				.getMetricDirectorySchema();

		// A negative position means the schema has no entry for this metric name, which is
		// reported as an invalid rule rather than as "no violation".
		int entryValuePosition = schema.getValuePosition(metricName);
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}
		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);
		EMetricValueType valueType = schemaEntry.getValueType();

		// Only ASSESSMENT and NUMERIC are handled; any other value type falls through to the
		// exception at the end.
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);
		}

		if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);
		}

		throw new InvalidNotificationRuleException(this, "Rule contains unsupported value type: '" + valueType + "'.");
	}

	/**
	 * Parses thresholdValue as one number, e.g. " 13.37 " becomes 13.37, and checks it as a VALUE
	 * threshold. A grade-style value such as "3, 5" makes the parse throw NumberFormatException,
	 * which propagates to the caller.
	 */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(), ENotificationThresholdType.VALUE);
	}

	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		// Red is checked first, so a value violating both thresholds is reported as RED, and
		// yellow is checked only when red is not violated. For "3, 5" the red check uses 5 and the
		// yellow check uses 3.
		NotificationThresholdViolationInfo redInfo = checker.doesViolateConstantThreshold(extractRedThreshold(),
				ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}
		return checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	/**
	 * Parses the threshold value as a {@link Double}.
	 * Note: This method assumes that the format is US-English notation (e.g. 13.37)
	 */
	private Double getThresholdAsDouble() {
		return Double.parseDouble(thresholdValue.trim());
	}

	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	/**
	 * Splits on every comma and uses only the first two parts: index 0 is yellow and index 1 is
	 * red, each trimmed before parsing. For "2.5, 4" yellow is 2.5 and red is 4. "2.5" alone has
	 * one part and is rejected as invalid, "2.5, 4, 9" ignores the 9, and a non-numeric part
	 * throws NumberFormatException.
	 */
	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		String[] splitThreshold = thresholdValue.split(",");
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this, "Threshold value '" + thresholdValue
					+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}
		switch (thresholdType) {
		case RED:
			return Double.parseDouble(splitThreshold[1].trim());
		case YELLOW:
			return Double.parseDouble(splitThreshold[0].trim());
		// Reached for any threshold type other than RED and YELLOW, such as VALUE.
		default:
			throw new InvalidNotificationRuleException(this,
					"Threshold type '" + thresholdType + "' is not supported.");
		}
	}

	/**
	 * Returns the path, which may be null, under the name getPath.
	 */
	public String getPath() {
		return uniformPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getThresholdValue() {
		return thresholdValue;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
