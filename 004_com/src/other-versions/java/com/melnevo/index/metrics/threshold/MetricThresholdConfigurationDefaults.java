package com.melnevo.index.metrics.threshold;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * Defines defaults for builtin metric threshold configurations.
 */
public final class MetricThresholdConfigurationDefaults {

	/**
	 * Used only to report thresholds that a group refused to add.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the default configuration. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** The name of the default project level configuration. */
	public static final String PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME = "Project Default";

	/** The name of the default sidebar configuration. */
	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/** Name of the (single) default metrics group. */
	private static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	/** The name of the non code specific default configuration. */
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/** The name of the issue specific default configuration. */
	public static final String ISSUE_THRESHOLD_CONFIGURATION_NAME = "Issue Default";

	/** The name of the spec item specific default configuration. */
	public static final String SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME = "Specification Item Default";

	/** The name of the test query specific default configuration. */
	public static final String TEST_QUERY_THRESHOLD_CONFIGURATION_NAME = "Test Query Default";

	/** The name of the test implementation specific default configuration. */
	public static final String TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME = "Test Implementation Default";

	/** The name of the test execution specific default configuration. */
	public static final String TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME = "Test Execution Default";

	/** Names of default metric threshold configurations */
	public static final String[] DEFAULT_THRESHOLD_CONFIGURATION_NAMES = { MELNEVO_DEFAULT_CONFIGURATION_NAME,
			PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME, NONCODE_THRESHOLD_CONFIGURATION_NAME,
			ISSUE_THRESHOLD_CONFIGURATION_NAME, SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME,
			TEST_QUERY_THRESHOLD_CONFIGURATION_NAME, TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME,
			TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME };

	/** Metrics names of the default configuration */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the non code specific default configuration */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the issue specific default configuration */
	private static final Set<String> DEFAULT_ISSUE_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the test query specific default configuration */
	private static final Set<String> DEFAULT_TEST_QUERY_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the test implementation specific default configuration */
	private static final Set<String> DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the test execution specific default configuration */
	private static final Set<String> DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS = new HashSet<>();

	/** Metrics names of the spec item specific default configuration */
	private static final Set<String> DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * Metrics that are on the blacklist should not be used as a metric threshold in the sidebar or default config
	 */
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * Maps the default threshold yellow values to their metric names
	 */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();

	/**
	 * Maps the default threshold red values to their metric names
	 */
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	/**
	 * Initialize the metrics, which are used for the default built in configuration
	 */
	static {
		initializeMetricsOfDefaultConfiguration();
		initializeBlacklistedMetrics();
		// The threshold maps must be filled before any configuration is created, because
		// addDefaultThresholds reads them. Each initializer here fills a separate collection, so
		// the calls do not depend on one another.
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
		initializeDefaultIssueConfiguration();
		initializeDefaultSpecItemConfiguration();
		initializeDefaultTestQueryConfiguration();
		initializeDefaultTestConfiguration();
		initializeDefaultTestExecutionConfiguration();
	}

	/** Initialize the metrics of the default configuration */
	private static void initializeMetricsOfDefaultConfiguration() {
		// volume metrics
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");

		// non-volume metrics: _asymptotic_ assessments with relative threshold
		// as control
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());

		// non-volume metrics: _boolean_ with absolute thresholds for control
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	/** Initializes the metrics for the default non code configuration. */
	private static void initializeDefaultNonCodeConfiguration() {
		// "Count" also appears in the test implementation and test execution sets. The sets stay
		// apart because each configuration below uses its own schema source and path prefix.
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	/** Initializes the metrics for the default issue configuration. */
	private static void initializeDefaultIssueConfiguration() {
		DEFAULT_ISSUE_CONFIGURATION_METRICS.add("Issues");
	}

	/** Initializes the metrics for the default spec item configuration. */
	private static void initializeDefaultSpecItemConfiguration() {
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Items");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Test Reference Count");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Item Coverage");
	}

	/** Initializes the metrics for the default test configuration. */
	private static void initializeDefaultTestConfiguration() {
		// Same names as the test execution set, but applied under the test implementation source
		// and prefix.
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Duration");
	}

	/** Initializes the metrics for the default test execution configuration. */
	private static void initializeDefaultTestExecutionConfiguration() {
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Duration");
	}

	/** Initializes the metrics for the default test query configuration. */
	private static void initializeDefaultTestQueryConfiguration() {
		DEFAULT_TEST_QUERY_CONFIGURATION_METRICS.add("Tests");
	}

	/** Initializes the blacklisted metrics. */
	private static void initializeBlacklistedMetrics() {
		// These findings variants are excluded from the sidebar. The plain findings count and
		// density remain in the default set.
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/** Initializes default threshold values. */
	private static void initializeDefaultThresholdValues() {
		// Each call takes the metric name, then the yellow threshold, then the red one. For the
		// assessment metrics yellow is 0.25 and red 0.05, while for "Clone Coverage" yellow 0.05
		// sits below red 0.1, so the numbers do not follow one fixed direction.
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		// Yellow and red are both 0.5 here, so the two thresholds coincide.
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/** Set default threshold values for given metricName into the maps */
	private static void setDefaultThresholdValue(String metricName, Double thresholdYellow, Double thresholdRed) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/** Returns whether the given name is a builtin threshold configuration. */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// The sidebar configuration name is not recognized here, although
		// createMelnevoDefaultConfiguration can build it.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/** Returns whether the given name is a default project configuration. */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		return PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME.equals(thresholdConfigurationName);
	}

	/**
	 * Returns whether the given name is null, empty or one of the default melnevo
	 * configurations.
	 */
	private static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// A null or empty name counts as the default configuration, the same way
		// createMelnevoDefaultConfiguration treats it. The array is wrapped as a list on every
		// call, so this costs one linear scan over eight names.
		return StringUtils.isEmpty(thresholdConfigurationName)
				|| Arrays.asList(DEFAULT_THRESHOLD_CONFIGURATION_NAMES).contains(thresholdConfigurationName);
	}

	/**
	 * Creates an object representation for the builtin configuration with the
	 * given name.
	 *
	 * @param metricDirectorySchema  the schema of the metrics directory.
	 * @param thresholdConfiguration the name of the configuration to create.
	 * @return the builtin configuration, as an object
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			MetricDirectorySchema metricDirectorySchema, String thresholdConfiguration) {
		if (StringUtils.isEmpty(thresholdConfiguration) || MELNEVO_DEFAULT_CONFIGURATION_NAME
				.equals(thresholdConfiguration)) {
			// Null or empty names fall back to the Melnevo default, in line with
			// isDefaultMelnevoConfiguration.
			return createMelnevoDefaultConfiguration(metricDirectorySchema);
		} else if (SIDEBAR_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createSidebarConfiguration(metricDirectorySchema);
		} else if (NONCODE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createNonCodeConfiguration();
		} else if (ISSUE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createIssueConfiguration();
		} else if (TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createTestImplementationConfiguration();
		} else if (TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createTestExecutionConfiguration();
		} else if (SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createSpecItemConfiguration();
		} else if (TEST_QUERY_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfiguration)) {
			return createTestQueryConfiguration();
		}

		// Reached for any name not matched above, including "Project Default", which
		// isBuiltInThresholdConfiguration accepts but this method has no branch for. The sidebar
		// name is matched here although it is not in DEFAULT_THRESHOLD_CONFIGURATION_NAMES.
		throw new IllegalArgumentException("Not a built-in configuration");
	}

	/** Creates the Melnevo default configuration. */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			MetricDirectorySchema metricDirectorySchema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(MELNEVO_DEFAULT_CONFIGURATION_NAME);

		// Only metrics that are both present in the schema and named in
		// DEFAULT_CONFIGURATION_METRICS are added. A default metric missing from the schema is
		// left out without a log message.
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(metricDirectorySchema,
				DEFAULT_CONFIGURATION_METRICS::contains);
		configuration.addMetricThresholdGroup(metricThresholdGroup);

		// This runs after the group has been attached to the configuration, so the thresholds are
		// filled in on the group the configuration already holds.
		addDefaultThresholds(metricThresholdGroup);

		return configuration;
	}

	/** Creates the Melnevo default sidebar configuration. */
	private static MetricThresholdConfiguration createSidebarConfiguration(
			MetricDirectorySchema metricDirectorySchema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(SIDEBAR_THRESHOLD_CONFIGURATION_NAME);

		// The sidebar takes every schema metric except the blacklisted red and yellow findings
		// variants. No default threshold values are applied, unlike in the Melnevo default.
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(metricDirectorySchema,
				metricName -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		configuration.addMetricThresholdGroup(metricThresholdGroup);

		return configuration;
	}

	/** Creates the Melnevo default non code configuration. */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		return createTypeSpecificConfiguration("non-code", DEFAULT_NONCODE_CONFIGURATION_METRICS,
				EMetricSchemaSource.NON_CODE_METRICS, UniformPath.EType.NON_CODE, NONCODE_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default issue configuration. */
	private static MetricThresholdConfiguration createIssueConfiguration() {
		return createTypeSpecificConfiguration("issue", DEFAULT_ISSUE_CONFIGURATION_METRICS,
				EMetricSchemaSource.ISSUE_METRICS, UniformPath.EType.ISSUES, ISSUE_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default spec item configuration. */
	private static MetricThresholdConfiguration createSpecItemConfiguration() {
		return createTypeSpecificConfiguration("spec item", DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS,
				EMetricSchemaSource.SPEC_ITEM_METRICS, UniformPath.EType.SPEC_ITEMS,
				SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default test query configuration. */
	private static MetricThresholdConfiguration createTestQueryConfiguration() {
		return createTypeSpecificConfiguration("test query", DEFAULT_TEST_QUERY_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_QUERY_METRICS, UniformPath.EType.TEST_QUERY,
				TEST_QUERY_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default test implementation configuration. */
	private static MetricThresholdConfiguration createTestImplementationConfiguration() {
		return createTypeSpecificConfiguration("test implementation",
				DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_IMPLEMENTATION_METRICS, UniformPath.EType.TEST_IMPLEMENTATION,
				TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default test execution configuration. */
	private static MetricThresholdConfiguration createTestExecutionConfiguration() {
		return createTypeSpecificConfiguration("test execution", DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_EXECUTION_METRICS, UniformPath.EType.TEST_EXECUTION,
				TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the Melnevo default (output specific) configuration. */
	private static MetricThresholdConfiguration createTypeSpecificConfiguration(String metricConfiguration,
			Set<String> configurationMetrics, EMetricSchemaSource source, UniformPath.EType uniformPathType,
			String thresholdConfigurationName) {
		// Unlike the schema-based groups, this group is built from the fixed name set without
		// checking the schema. Every threshold is tagged with the given schema source.
		MetricThresholdGroup metricThresholdGroup = createThresholdGroup(metricConfiguration, configurationMetrics, source);
		// Each threshold is limited to the path prefix of its type, so for example the issue
		// thresholds apply only under the issue prefix.
		metricThresholdGroup.getMetricThresholdList()
				.forEach(threshold -> threshold.setSubPath(uniformPathType.getPrefix()));

		return new MetricThresholdConfiguration(thresholdConfigurationName,
				Collections.singletonList(metricThresholdGroup));
	}

	/** Adds the default threshold values to all {@link MetricThreshold}s in the {@link MetricThresholdGroup} */
	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			// Metrics without an entry in the maps get null for both yellow and red. In the
			// default configuration this holds for the volume metrics, "Longest Method Length",
			// "Last Change Date" and the findings metrics.
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * Creates the default metric group for all metrics that are included in
	 * the default {@link MetricThresholdConfiguration}.
	 */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
			Predicate<String> filter) {

		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			// Entries rejected by the filter are skipped before a MetricThreshold is built for
			// them.
			if (!filter.test(metricName)) {
				continue;
			}

			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			try {
				// A threshold that the group rejects is logged and dropped, so the returned group
				// can hold fewer metrics than the schema, and may even be empty. Unlike
				// createThresholdGroup, nothing here asserts that it is non-empty.
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group because of: " + e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	/** Returns the metric threshold group which includes all the given metrics. */
	private static MetricThresholdGroup createThresholdGroup(String metricConfiguration, Set<String> metricNames,
			EMetricSchemaSource schemaSource) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		// The metric names come from a HashSet, so the order in which thresholds are added is not
		// fixed.
		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			metricThreshold.setMetricSchemaSource(schemaSource);
			try {
				// If the group rejects a name, it is only logged. The assertion below still fails
				// when every name was rejected.
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group (of " + metricConfiguration + " metrics) because of: " + e
						.getMessage());
			}
		}

		// Guards the type-specific configurations against coming out with no thresholds at all,
		// which could happen if every add above failed.
		CCSMAssert.isNotEmpty(metricThresholdGroup.getMetricThresholdList(),
				"The default " + metricConfiguration + " metric threshold group must have at least one metric threshold");

		return metricThresholdGroup;
	}
}
