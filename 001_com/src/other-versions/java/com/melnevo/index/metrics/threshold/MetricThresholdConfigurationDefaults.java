package com.melnevo.index.metrics.threshold;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Creates a Java bean representation of the default metric threshold
 * configurations.
 */
public final class MetricThresholdConfigurationDefaults {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name for the default threshold configuration used by Melnevo. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/**
	 * Name for the default project threshold configuration used for the project
	 * interval.
	 */
	public static final String PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME = "Project Default";

	/** Name for the default Sidebar threshold configuration used by Melnevo. */
	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/** Name of the default metrics name group */
	private static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	/** Name for the default non-code metric threshold configuration used by Melnevo. */
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/** Name for the default issue metric threshold configuration used by Melnevo. */
	public static final String ISSUE_THRESHOLD_CONFIGURATION_NAME = "Issue Default";

	/** Name for the default requirement metric threshold configuration used by Melnevo. */
	public static final String REQUIREMENT_THRESHOLD_CONFIGURATION_NAME = "Requirement Default";

	/** Name for the default test metric threshold configuration used by Melnevo. */
	public static final String TEST_THRESHOLD_CONFIGURATION_NAME = "Test Default";

	/**
	 * The default metrics for the default threshold configuration.
	 */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The default metrics for the default non-code threshold configuration.
	 */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The default metrics for the default requirement threshold configuration.
	 */
	private static final Set<String> DEFAULT_REQUIREMENT_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The default metrics for the default issue threshold configuration.
	 */
	private static final Set<String> DEFAULT_ISSUE_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The default metrics for the default test threshold configuration.
	 */
	private static final Set<String> DEFAULT_TEST_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The metrics for which no thresholds should be created in the Sidebar
	 * configuration.
	 */
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * The default threshold values for the yellow metric boundaries.
	 */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();

	/**
	 * The default threshold values for the red metric boundaries.
	 */
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	static {
		// this only needs to be called once, since the metrics always remain the
		// same
		initializeMetricsOfDefaultConfiguration();
		// Each initializer fills its own collection and reads no other, so the order of these
		// calls does not matter. The static block runs once, before any method of the class is
		// used.
		initializeBlacklistedMetrics();
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
		initializeDefaultIssueConfiguration();
		initializeDefaultRequirementConfiguration();
		initializeDefaultTestConfiguration();
	}

	/**
	 * Initializes the metrics included in the default configuration.
	 */
	private static void initializeMetricsOfDefaultConfiguration() {
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		// The findings metrics use the names from MetricNames rather than literals, so they follow
		// any renaming there.
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	private static void initializeDefaultNonCodeConfiguration() {
		// Contains all non-code metrics that shall be included in the default configuration.
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	private static void initializeDefaultIssueConfiguration() {
		// Contains all issue metrics that shall be included in the default configuration.
		DEFAULT_ISSUE_CONFIGURATION_METRICS.add("Issues");
	}

	private static void initializeDefaultRequirementConfiguration() {
		// Contains all requirement metrics that shall be included in the default configuration.
		DEFAULT_REQUIREMENT_CONFIGURATION_METRICS.add("Requirements");
	}

	private static void initializeDefaultTestConfiguration() {
		// Contains all test metrics that shall be included in the default configuration.
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Duration");
	}

	/**
	 * Initializes the metrics that should not be included in the Sidebar
	 * configuration.
	 */
	private static void initializeBlacklistedMetrics() {
		// the yellow and red findings metrics are excluded from the configuration
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		// These names are excluded only from the Sidebar configuration. The Melnevo Default
		// configuration is limited by DEFAULT_CONFIGURATION_METRICS instead.
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/** Initialize the default threshold values (only for some metrics) */
	private static void initializeDefaultThresholdValues() {
		// Arguments are (yellow, red). For example, File Size Assessment gets yellow 0.25 and red
		// 0.05, while Comment Completeness Assessment uses 0.5 for both.
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		// Clone Coverage gets yellow 0.05 and red 0.1, the reverse order of magnitude compared
		// with the assessment metrics above.
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/**
	 * Sets the given yellow and red threshold values as the default values for the
	 * given metric.
	 */
	private static void setDefaultThresholdValue(String metricName, Double thresholdYellow, Double thresholdRed) {

		// A second call for the same metric name overwrites both earlier values.
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/**
	 * Checks whether the given name matches one of the threshold configurations
	 * defined in Melnevo.
	 */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// This is also true for a null or empty name, through isDefaultMelnevoConfiguration.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/**
	 * Checks whether the given name matches the default threshold configuration for
	 * the interval.
	 */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		// A null name yields false here, because equals is called on the constant.
		return PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME.equals(thresholdConfigurationName);
	}

	/**
	 * Returns <code>true</code> if no threshold configuration is given or if the
	 * name of the configuration is one of the built-in Melnevo default
	 * configurations.
	 */
	private static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// An empty name counts as built-in. The names listed here must stay in step with the
		// dispatch in createMelnevoDefaultConfiguration(schema, name), or a name reported as
		// built-in would throw there.
		return StringUtils.isEmpty(thresholdConfigurationName)
				|| CommonUtils.isOneOf(thresholdConfigurationName,
				MELNEVO_DEFAULT_CONFIGURATION_NAME, SIDEBAR_THRESHOLD_CONFIGURATION_NAME,
				NONCODE_THRESHOLD_CONFIGURATION_NAME, ISSUE_THRESHOLD_CONFIGURATION_NAME,
				TEST_THRESHOLD_CONFIGURATION_NAME, REQUIREMENT_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates the built-in threshold configuration with the given name.
	 *
	 * @param schema from which metric names and other meta information is taken.
	 * @param thresholdConfigurationName name of the threshold configuration to retrieve.
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String thresholdConfigurationName) {
		// A null or empty name yields the Melnevo Default configuration, matching
		// isDefaultMelnevoConfiguration, which also counts an empty name as built-in.
		if (StringUtils.isEmpty(thresholdConfigurationName) || MELNEVO_DEFAULT_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createMelnevoDefaultConfiguration(schema);
		} else if (SIDEBAR_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createSidebarConfiguration(schema);
		} else if (NONCODE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createNonCodeConfiguration();
		} else if (ISSUE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createIssueConfiguration();
		} else if (TEST_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createTestConfiguration();
		} else if (REQUIREMENT_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createRequirementConfiguration();
		} else {
			// Any name not listed above ends here, including
			// PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME, even though
			// isBuiltInThresholdConfiguration returns true for it.
			throw new IllegalArgumentException("Not a built-in configuration");
		}
	}

	/**
	 * Creates the Melnevo Default configuration from the default metrics found
	 * in the schema, including their default thresholds.
	 *
	 * @param schema
	 *            The schema from which metric names and other meta information is
	 *            taken.
	 */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			MetricDirectorySchema schema) {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);

		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				DEFAULT_CONFIGURATION_METRICS::contains);
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);

		// Default values are applied after the group is attached to the configuration. The group
		// is changed in place, so the configuration sees the values.
		addDefaultThresholds(metricThresholdGroup);
		return metricThresholdConfiguration;
	}

	/**
	 * Creates the Sidebar configuration from scratch, since this includes all
	 * currently available metrics of the schema, so this cannot be hardcoded.
	 *
	 * @param schema
	 *            The schema from which metric names and other meta information is
	 *            taken.
	 */
	private static MetricThresholdConfiguration createSidebarConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				SIDEBAR_THRESHOLD_CONFIGURATION_NAME);

		// No default thresholds are set for the Sidebar configuration.
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				metricName -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);

		return metricThresholdConfiguration;
	}

	/**
	 * Creates the Non Code Default configuration.
	 */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		// The first argument is used only in log and assertion messages.
		return createTypeSpecificConfiguration("non-code", DEFAULT_NONCODE_CONFIGURATION_METRICS,
				EMetricSchemaSource.NON_CODE_METRICS, UniformPath.EType.NON_CODE,
				NONCODE_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates the Issue Default configuration.
	 */
	private static MetricThresholdConfiguration createIssueConfiguration() {
		return createTypeSpecificConfiguration("issue",
				DEFAULT_ISSUE_CONFIGURATION_METRICS, EMetricSchemaSource.ISSUE_METRICS,
				UniformPath.EType.ISSUES, ISSUE_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates the Requirement Default configuration.
	 */
	private static MetricThresholdConfiguration createRequirementConfiguration() {
		return createTypeSpecificConfiguration("requirement",
				DEFAULT_REQUIREMENT_CONFIGURATION_METRICS, EMetricSchemaSource.REQUIREMENT_METRICS,
				UniformPath.EType.REQUIREMENTS, REQUIREMENT_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates the Test Default configuration.
	 */
	private static MetricThresholdConfiguration createTestConfiguration() {
		return createTypeSpecificConfiguration("test",
				DEFAULT_TEST_CONFIGURATION_METRICS, EMetricSchemaSource.TEST_EXECUTION_METRICS,
				UniformPath.EType.TEST, TEST_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates a type-specific analyzer threshold configuration.
	 */
	private static MetricThresholdConfiguration createTypeSpecificConfiguration(String metricConfiguration,
																				Set<String> configurationMetrics,
																				EMetricSchemaSource source,
																				UniformPath.EType type,
																				String thresholdConfigurationName) {
		// Unlike createDefaultThresholdGroup, this builds the group from the fixed name set
		// without consulting any schema, and tags each threshold with its schema source.
		MetricThresholdGroup metricThresholdGroup = createThresholdGroup(metricConfiguration,
				configurationMetrics,
				source);

		// Every threshold in the group gets the same sub path, the prefix of the given path type,
		// so these thresholds apply only to paths of that type.
		metricThresholdGroup.getMetricThresholdList()
				.forEach(threshold -> threshold.setSubPath(type.getPrefix()));

		// Each type-specific configuration holds exactly one group, named
		// METRICS_GROUP_DEFAULT_NAME.
		return new MetricThresholdConfiguration(thresholdConfigurationName, Collections.singletonList(metricThresholdGroup));
	}

	/**
	 * Add the Melnevo defaults for thresholds
	 */
	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			// Only the metrics registered in initializeDefaultThresholdValues have entries in the
			// maps. For every other metric, get returns null, so both thresholds are set to null.
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * Creates the default threshold group based on the schema and the filter. Only
	 * metric names accepted by the filter are included.
	 */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
																	Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);

		// Entries are visited in schema order. A metric from the filter's set that the schema
		// lacks is simply absent from the group, and nothing is logged.
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			if (!filter.test(metricName)) {
				continue;
			}

			// A new threshold is created for each accepted entry, so groups built by separate
			// calls share no threshold objects.
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			try {
				// If adding fails, the error is logged and the metric is skipped, and the
				// remaining schema entries are still added.
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group because of: " + e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	private static MetricThresholdGroup createThresholdGroup(String metricConfiguration,
                                                             Set<String> metricNames,
                                                             EMetricSchemaSource schemaSource) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			metricThreshold.setMetricSchemaSource(schemaSource);
			try {
				// If adding fails, the error is logged and only this metric is dropped. The
				// assertion below catches the case where nothing at all was added.
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group (of "
						+ metricConfiguration + " metrics) because of: " + e.getMessage());
			}
		}
		// The metric sets are filled in the static initializer. This assertion fires only if every
		// add above failed or the set was empty.
		CCSMAssert.isNotEmpty(metricThresholdGroup.getMetricThresholdList(),
				"The default " + metricConfiguration + " metric threshold group must have at least one metric threshold");
		return metricThresholdGroup;
	}

}
