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
 * This class contains built-in default configurations. These configurations
 * include the subset of metrics of each metric schema source that should be
 * presented to the users in the UI.
 */
public final class MetricThresholdConfigurationDefaults {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the default global threshold configuration. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** Name of the default interval threshold configuration. */
	public static final String PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME = "Project Default";

	/** Name of the default sidebar configuration. */
	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/** Name of the default metric group. */
	private static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	/** Name of the default non-code configuration. */
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/** Name of the default issue configuration. */
	public static final String ISSUE_THRESHOLD_CONFIGURATION_NAME = "Issue Default";

	/** Name of the default spec items configuration. */
	public static final String SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME = "Specification Item Default";

	/** Name of the default test query configuration. */
	public static final String TEST_QUERY_THRESHOLD_CONFIGURATION_NAME = "Test Query Default";

	/** Name of the default test configuration. */
	public static final String TEST_THRESHOLD_CONFIGURATION_NAME = "Test Default";

	/** Default threshold configuration name array. */
	public static final String[] DEFAULT_THRESHOLD_CONFIGURATION_NAMES = {
			MELNEVO_DEFAULT_CONFIGURATION_NAME,
			PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME,
			NONCODE_THRESHOLD_CONFIGURATION_NAME,
			ISSUE_THRESHOLD_CONFIGURATION_NAME,
			SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME,
			TEST_QUERY_THRESHOLD_CONFIGURATION_NAME,
			TEST_THRESHOLD_CONFIGURATION_NAME };

	/** The set of metric names that should be included in the default configuration. */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should be in the default configuration for non-code. */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should be in the default configuration for issues. */
	private static final Set<String> DEFAULT_ISSUE_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should be in the default configuration for test queries. */
	private static final Set<String> DEFAULT_TEST_QUERY_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should be in the default configuration for tests. */
	private static final Set<String> DEFAULT_TEST_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should be in the default configuration for spec items. */
	private static final Set<String> DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS = new HashSet<>();

	/** The metric names that should not be in the sidebar configuration. */
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<>();

	/** Default yellow threshold values per metric name. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();

	/** Default red threshold values per metric name. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	static {
		// Each initializer fills its own collection, and this runs once when the class is loaded,
		// before any factory method can read the sets or maps.
		initializeMetricsOfDefaultConfiguration();
		initializeBlacklistedMetrics();
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
		initializeDefaultIssueConfiguration();
		initializeDefaultSpecItemConfiguration();
		initializeDefaultTestQueryConfiguration();
		initializeDefaultTestConfiguration();
	}

	/** Initialize the metrics for the default threshold configuration. */
	private static void initializeMetricsOfDefaultConfiguration() {
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");

		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		// Findings metrics are looked up from MetricNames rather than written as literals, so
		// these entries follow the names defined there.
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	/**
	 * Initialize the metrics for the default non-code (file-based) threshold
	 * configuration.
	 */
	private static void initializeDefaultNonCodeConfiguration() {
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	/** Initialize the metrics for the default issue threshold configuration. */
	private static void initializeDefaultIssueConfiguration() {
		DEFAULT_ISSUE_CONFIGURATION_METRICS.add("Issues");
	}

	/** Initialize the metrics for the default spec item threshold configuration. */
	private static void initializeDefaultSpecItemConfiguration() {
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Items");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Test Reference Count");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Item Coverage");
	}

	/** Initialize the metrics for the default test threshold configuration. */
	private static void initializeDefaultTestConfiguration() {
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_CONFIGURATION_METRICS.add("Duration");
	}

	/** Initialize the default metrics for the threshold configurations of test queries. */
	private static void initializeDefaultTestQueryConfiguration() {
		DEFAULT_TEST_QUERY_CONFIGURATION_METRICS.add("Tests");
	}

	/** Initialize the blacklisted metrics. */
	private static void initializeBlacklistedMetrics() {
		// The colour-specific findings variants are left out of the sidebar, while the plain
		// findings count and density stay in.
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/** Initialize default threshold values. */
	private static void initializeDefaultThresholdValues() {
		// The argument order is yellow first, then red. Clone Coverage has red above yellow, while
		// the assessments have red below yellow.
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/** Initialize default threshold value for the given metric. */
	private static void setDefaultThresholdValue(String metricName, Double thresholdYellow, Double thresholdRed) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/** Is the given threshold configuration a built-in threshold configuration? */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// The project default is matched on its own because the default name array may not cover
		// every caller's name; the sidebar name is not in that array and so is not reported as
		// built-in.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/** Is the given threshold configuration the project default configuration? */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		return PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME.equals(thresholdConfigurationName);
	}

	/** Is the given configuration name empty or one of the default configuration names? */
	private static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// An empty or null name counts as built-in, matching the factory below, which maps an
		// empty name to the Melnevo default.
		return StringUtils.isEmpty(thresholdConfigurationName)
				|| Arrays.asList(DEFAULT_THRESHOLD_CONFIGURATION_NAMES).contains(thresholdConfigurationName);
	}

	/**
	 * Returns the built-in {@link MetricThresholdConfiguration} with the given
	 * name. An empty name yields the Melnevo default configuration.
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String thresholdConfigurationName) {
		// The sidebar name is accepted here even though isBuiltInThresholdConfiguration does not
		// report it. The project default name falls through to the exception.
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
		} else if (SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createSpecItemConfiguration();
		} else if (TEST_QUERY_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createTestQueryConfiguration();
		} else {
			// Any other name throws, including the project default name, so callers must check the
			// name with the methods above before calling.
			throw new IllegalArgumentException("Not a built-in configuration");
		}
	}

	/** Returns the default configuration for all code metrics. */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);

		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				DEFAULT_CONFIGURATION_METRICS::contains);
		configuration.addMetricThresholdGroup(metricThresholdGroup);

		// Values are set after the group is added to the configuration, so they are written onto
		// the same threshold objects the configuration holds.
		addDefaultThresholds(metricThresholdGroup);
		return configuration;
	}

	/**
	 * Returns the default sidebar configuration. It contains all metrics of the
	 * schema except the blacklisted ones.
	 */
	private static MetricThresholdConfiguration createSidebarConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				SIDEBAR_THRESHOLD_CONFIGURATION_NAME);

		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				metricName -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		configuration.addMetricThresholdGroup(metricThresholdGroup);

		// Unlike the Melnevo default, no default values are set here, so sidebar thresholds keep
		// whatever values the MetricThreshold constructor gives them.
		return configuration;
	}

	/**
	 * Returns the default configuration for non-code metrics. Metrics of such
	 * configurations are bound to paths of the non-code type.
	 */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		return createTypeSpecificConfiguration("non-code", DEFAULT_NONCODE_CONFIGURATION_METRICS,
				EMetricSchemaSource.NON_CODE_METRICS, UniformPath.EType.NON_CODE, NONCODE_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Returns the default configuration for issue metrics. Metrics of such
	 * configurations are bound to paths of the issue type.
	 */
	private static MetricThresholdConfiguration createIssueConfiguration() {
		return createTypeSpecificConfiguration("issue", DEFAULT_ISSUE_CONFIGURATION_METRICS,
				EMetricSchemaSource.ISSUE_METRICS, UniformPath.EType.ISSUES, ISSUE_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Returns the default configuration for spec item metrics. Metrics of such
	 * configurations are bound to paths of the spec item type.
	 */
	private static MetricThresholdConfiguration createSpecItemConfiguration() {
		return createTypeSpecificConfiguration("spec item", DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS,
				EMetricSchemaSource.SPEC_ITEM_METRICS, UniformPath.EType.SPEC_ITEMS,
				SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Returns the default configuration for test query metrics. Metrics of such
	 * configurations are bound to paths of the test query type.
	 */
	private static MetricThresholdConfiguration createTestQueryConfiguration() {
		return createTypeSpecificConfiguration("test query", DEFAULT_TEST_QUERY_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_QUERY_METRICS, UniformPath.EType.TEST_QUERY,
				TEST_QUERY_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Returns the default configuration for test metrics. Metrics of such
	 * configurations are bound to paths of the test type.
	 */
	private static MetricThresholdConfiguration createTestConfiguration() {
		return createTypeSpecificConfiguration("test", DEFAULT_TEST_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_EXECUTION_METRICS, UniformPath.EType.TEST,
				TEST_THRESHOLD_CONFIGURATION_NAME);
	}

	/**
	 * Creates a configuration with a single group of the given metrics, each bound
	 * to the path prefix of the given uniform path type.
	 */
	private static MetricThresholdConfiguration createTypeSpecificConfiguration(String metricConfiguration,
			Set<String> configurationMetrics, EMetricSchemaSource source, UniformPath.EType uniformPathType,
			String thresholdConfigurationName) {

		MetricThresholdGroup metricThresholdGroup = createThresholdGroup(metricConfiguration, configurationMetrics,
				source);
		// The path prefix is applied after the group is built, so only thresholds that were added
		// successfully receive it.
		metricThresholdGroup.getMetricThresholdList()
				.forEach(threshold -> threshold.setSubPath(uniformPathType.getPrefix()));
		return new MetricThresholdConfiguration(thresholdConfigurationName,
				Collections.singletonList(metricThresholdGroup));
	}

	/**
	 * Metrics without an entry in the default maps get null for yellow or red, which means no
	 * threshold for that colour.
	 */
	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * Returns the default threshold group that contains a threshold for each
	 * schema metric accepted by the given filter.
	 */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
			Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);

		// Entries come from the schema, so a metric that is in the filter set but missing from the
		// schema is silently left out.
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			if (!filter.test(metricName)) {
				continue;
			}

			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group because of: "
						+ e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	/**
	 * The metric names come from the fixed sets, not from a schema, so each threshold is tagged
	 * with its schema source here.
	 */
	private static MetricThresholdGroup createThresholdGroup(String metricConfiguration, Set<String> metricNames,
			EMetricSchemaSource schemaSource) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			metricThreshold.setMetricSchemaSource(schemaSource);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group (of "
						+ metricConfiguration + " metrics) because of: " + e.getMessage());
			}
		}
		// A type-specific default must not end up empty. If every add fails, this assertion
		// reports it instead of returning an empty group.
		CCSMAssert.isNotEmpty(metricThresholdGroup.getMetricThresholdList(), "The default " + metricConfiguration
				+ " metric threshold group must have at least one metric threshold");
		return metricThresholdGroup;
	}
}
