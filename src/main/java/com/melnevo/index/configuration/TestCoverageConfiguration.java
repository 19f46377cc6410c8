/*
 * Configures the test coverage metrics of a project: four kinds (line, method, branch and MC/DC)
 * are each turned on by a checkbox, shown as absolute numbers by a second checkbox, and split into
 * named groups by a name-to-regex mapping. configureProject reads these fields once per kind and
 * passes them to createCoverageSupportIfEnabled. That method checks each group's pattern, derives
 * suffixed metric and partition ids, adds the schema entries through addCoverageMetricSchema, and
 * appends one block of parameters per group to a single trigger for that kind.
 * registerQualityIndicators picks which options to offer from the tools in use and attaches them
 * to the Testing quality indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.LineCoverageUniformPathDeltaSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.MethodCoverageMetricSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the test coverage metrics and the triggers that compute them.
 */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	private static final String METHOD_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of functions/methods covered by at least one test. Partially covered methods are counted as fully covered.";

	private static final String EXPOSE_METHOD_COVERAGE = "Expose Absolute Method Coverage";

	private static final String EXPOSE_METHOD_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered functions/methods visible to the end user.";

	private static final String LINE_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.";

	private static final String EXPOSE_LINE_COVERAGE = "Expose Absolute Line Coverage";

	private static final String EXPOSE_LINE_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered lines visible to the end user.";

	private static final String MCDC_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of MC/DC conditions that were met.";

	private static final String EXPOSE_MCDC_COVERAGE = "Expose Absolute MC/DC Coverage";

	private static final String EXPOSE_MCDC_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered MC/DC conditions visible to the end user.";

	private static final String BRANCH_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable branches covered by at least one test.";

	private static final String EXPOSE_BRANCH_COVERAGE = "Expose Absolute Branch Coverage";

	private static final String EXPOSE_BRANCH_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered branches visible to the end user.";

	/**
	 * The metric descriptions start in lower case because they are used in two ways: after this
	 * prefix in checkbox descriptions, and passed through StringUtils.capitalize in metric schema
	 * descriptions.
	 */
	private static final String ENABLES_PREFIX = "Enables a ";

	/** Name of the 'exclude test code' field. */
	private static final String EXCLUDE_TEST_CODE = "Exclude Test Code";

	/** Description of the 'exclude test code' field. */
	private static final String EXCLUDE_TEST_CODE_DESCRIPTION = "Exclude test code from test coverage calculation. "
			+ "What is considered test code can be defined with the expert parameter "
			+ "'Test-code path exclude pattern' in the Advanced Settings section of the "
			+ "project's connector configuration(s).";

	/** @see LineCoverageMetricSynchronizer */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	/** @see MethodCoverageMetricSynchronizer */
	private static final String METHOD_COVERAGE_METRIC_ID = "method-coverage";

	/** @see BranchCoverageMetricSynchronizer */
	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	/** @see McDcCoverageMetricSynchronizer */
	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	/** Suffix of configuration field and trigger parameter names. */
	private static final String GROUPING_SUFFIX = " Partition Grouping";

	/** Description of configuration field for grouping upload partitions. */
	private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions "
			+ "that match the upload partitions that should be grouped into this metric. Patterns are not required "
			+ "to be disjunctive. Separate the name and pattern with -> and multiple name/pattern pairs with comma. " + "Example: 'UI Test Coverage -> ui-test-.*'";

	/**
	 * The identifier of the quality indicator that is updated by the coverage metrics
	 * of this synchronizer.
	 */
	public static final String TESTING_QUALITY_INDICATOR_NAME = "Testing";

	/** The name of analysis group for test coverage items. */
	private static final String TEST_COVERAGE_ANALYSIS_GROUP_NAME = "Test Coverage";

	/** The tools that support branch coverage. */
	public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
			EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE, EAnalysisTool.JACOCO,
			EAnalysisTool.COBERTURA, EAnalysisTool.GCOV, EAnalysisTool.LCOV);

	/** Checkbox for enabling the line coverage metric. */
	@ConfigExposed(name = "Line Coverage", description = ENABLES_PREFIX + LINE_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableLineCoverageMetric = true;

	/** Checkbox for exposing the absolute line coverage numbers. */
	@ConfigExposed(name = EXPOSE_LINE_COVERAGE, description = EXPOSE_LINE_COVERAGE_DESCRIPTION)
	private boolean exposeLineCoverageMetric = false;

	/** Used for creating the trigger and metric schema. */
	@ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

	/** Checkbox for enabling the method coverage metric. */
	@ConfigExposed(name = "Method Coverage", description = ENABLES_PREFIX + METHOD_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMethodCoverageMetric = false;

	/** Checkbox for exposing the absolute method coverage numbers. */
	@ConfigExposed(name = EXPOSE_METHOD_COVERAGE, description = EXPOSE_METHOD_COVERAGE_DESCRIPTION)
	private boolean exposeMethodCoverageMetric = false;

	/** Used for creating the trigger and metric schema. */
	@ConfigExposed(name = "Method Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> methodCoverageGrouping = PairList.from("Method Coverage", ".*");

	/** Checkbox for enabling the branch coverage metric. */
	@ConfigExposed(name = "Branch Coverage", description = ENABLES_PREFIX + BRANCH_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableBranchCoverageMetric = false;

	/** Checkbox for exposing the absolute branch coverage numbers. */
	@ConfigExposed(name = EXPOSE_BRANCH_COVERAGE, description = EXPOSE_BRANCH_COVERAGE_DESCRIPTION)
	private boolean exposeBranchCoverageMetric = false;

	/** Used for creating the trigger and metric schema. */
	@ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

	/** Checkbox for enabling the MC/DC coverage metric. */
	@ConfigExposed(name = "MC/DC Coverage", description = ENABLES_PREFIX + MCDC_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMcdcCoverageMetric = false;

	/** Checkbox for exposing the absolute MC/DC coverage numbers. */
	@ConfigExposed(name = EXPOSE_MCDC_COVERAGE, description = EXPOSE_MCDC_COVERAGE_DESCRIPTION)
	private boolean exposeMcDcCoverageMetric = false;

	/** Checkbox for enabling test coverage without consideration of test code. */
	@ConfigExposed(name = EXCLUDE_TEST_CODE, description = EXCLUDE_TEST_CODE_DESCRIPTION)
	private boolean excludeTestCode = false;

	/** Used for creating the trigger and metric schema. */
	@ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

	/** Constructor. */
	public TestCoverageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Read once per call. Only line coverage passes this toggle on; the other kinds pass
		// false, so their groups always share one coverable partition.
		boolean useMultipleCoverablePartitions = EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS
				.isEnabled();
		// Line coverage gets this extra cheap, delta-merging trigger in addition to its per-group
		// trigger below. It is created only when the line metric is enabled and does not depend on
		// the grouping.
		if (enableLineCoverageMetric) {
			proxy.createTrigger(
					new TriggerBuilder(LineCoverageUniformPathDeltaSynchronizer.class, ETriggerConcurrency.PARALLEL)
							.setCost(ETriggerCost.CHEAP)
							.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		}

		// Each kind is handled on its own: a disabled kind returns at once and adds no trigger or
		// schema entry, so any subset of the four kinds can be active.
		createCoverageSupportIfEnabled(enableLineCoverageMetric, exposeLineCoverageMetric,
				useMultipleCoverablePartitions, lineCoverageGrouping, "Line Coverage",
				LineCoverageMetricSynchronizer.class, "Lines", LINE_COVERAGE_METRIC_ID, "test-coverable-lines",
				"test-covered-lines", StringUtils.capitalize(LINE_COVERAGE_METRIC_DESCRIPTION), proxy, excludeTestCode);
		createCoverageSupportIfEnabled(enableMethodCoverageMetric, exposeMethodCoverageMetric, false,
				methodCoverageGrouping, "Method Coverage", MethodCoverageMetricSynchronizer.class, "Methods",
				METHOD_COVERAGE_METRIC_ID, "test-coverable-methods", "test-covered-methods",
				StringUtils.capitalize(METHOD_COVERAGE_METRIC_DESCRIPTION), proxy, excludeTestCode);
		createCoverageSupportIfEnabled(enableBranchCoverageMetric, exposeBranchCoverageMetric, false,
				branchCoverageGrouping, "Branch Coverage", BranchCoverageMetricSynchronizer.class, "Branches",
				BRANCH_COVERAGE_METRIC_ID, "test-coverable-branches", "test-covered-branches",
				StringUtils.capitalize(BRANCH_COVERAGE_METRIC_DESCRIPTION), proxy, excludeTestCode);
		createCoverageSupportIfEnabled(enableMcdcCoverageMetric, exposeMcDcCoverageMetric, false, mcdcCoverageGrouping,
				"MC/DC Coverage", McDcCoverageMetricSynchronizer.class, "MC/DC criteria", MCDC_COVERAGE_METRIC_ID,
				"test-coverable-mcdc", "test-covered-mcdc", StringUtils.capitalize(MCDC_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode);
	}

	/**
	 * Configures coverage support for the synchronizer if it has been activated in the
	 * configuration. Add this type of support from the {@link #configureProject} method.
	 */
	private static void createCoverageSupportIfEnabled(boolean enabled, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, PairList<String, String> grouping, String defaultMetricName,
			Class<? extends CoverageMetricSynchronizerBase> triggerClass,
			String volumeName, String metricId, String coverablePartition, String coveredPartition,
			String description, ProjectCreationProxy proxy, boolean excludeTestCode)
			throws ProjectConfigurationException {

		if (!enabled) {
			return;
		}

		// An empty mapping falls back to one group that matches every partition, so an enabled
		// kind always yields at least one metric and one trigger block. Only the local parameter
		// is reassigned; the configured field is left as it is.
		if (grouping.isEmpty()) {
			grouping = PairList.from(defaultMetricName, ".*");
		}
		// One trigger per coverage kind. Each group adds its own parameter block to it in the
		// loop, and the exclude-test-code flag is added once after the loop.
		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);

		for (int i = 0; i < grouping.size(); i++) {
			// A null or empty group name falls back to the kind's default name. Ids stay unique
			// anyway, because they are derived from the loop index and not from the name.
			String name = StringUtils.defaultIfNullOrEmpty(grouping.getFirst(i), defaultMetricName);
			String pattern = grouping.getSecond(i);
			try {
				// Compiled only to reject bad syntax early with a message naming the pattern and
				// the metric. The compiled object is discarded, and the raw string is what reaches
				// the trigger.
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException("Could not compile pattern '" + pattern + "' for " + volumeName
						+ " coverage metric " + name + ": " + e.getMessage(), e);
			}

			// add numeric suffix to avoid collisions and overriding
			String finalMetricId = appendSuffix(metricId, i);
			// Example for two line-coverage groups: i=0 gives "test-coverage" and
			// "test-covered-lines", and i=1 gives "test-coverage1" and "test-covered-lines1".
			String finalCoveredPartition = appendSuffix(coveredPartition, i);
			String finalCoverablePartition = coverablePartition;
			// With the toggle off, every group keeps the plain coverable partition, e.g.
			// "test-coverable-lines". All ratios then divide by the same coverable count.
			if (useMultipleCoverablePartitions) {
				finalCoverablePartition = appendSuffix(coverablePartition, i);
			}
			String exposedMetricNameSuffix = " (" + name + ")";

			// A shared coverable partition gets its schema entry only once, for group 0. Per-group
			// partitions each need their own entry.
			boolean createCoverableMetric = i == 0 || useMultipleCoverablePartitions;
			// The ratio metric's description is prefixed with the group name, e.g. "UI Test
			// Coverage: Metric for ...".
			addCoverageMetricSchema(proxy.getCodeMetricSchema(), new MetricDescriptor(name, name + ": " + description),
					finalCoverablePartition, finalCoveredPartition, finalMetricId, volumeName, createCoverableMetric,
					exposeMetric, useMultipleCoverablePartitions, exposedMetricNameSuffix);
			addBlockParametersToTrigger(trigger, pattern, finalCoveredPartition, finalCoverablePartition);
		}

		// Added after all group blocks, so one value applies to the whole trigger and not to a
		// single group.
		trigger.addBlockParameter("exclude-test-code", String.valueOf(excludeTestCode));

		proxy.createTrigger(trigger);
	}

	/**
	 * Index 0 keeps the name unchanged, so a single-group configuration uses the plain ids. Later
	 * groups get the decimal index appended, e.g. ("test-covered-lines", 2) gives
	 * "test-covered-lines2".
	 */
	private static String appendSuffix(String name, int suffix) {
		if (suffix > 0) {
			return name + suffix;
		}
		return name;
	}

	/** Adds block parameters for the given partition pair to the trigger. */
	private static void addBlockParametersToTrigger(TriggerBuilder trigger, String pattern, String coveredPartition,
			String coverablePartition) {
		// The same three keys are added in the same order for every group, so the n-th value of
		// each key comes from the n-th group.
		trigger.addBlockParameter("coverage-partition-group", coveredPartition);
		trigger.addBlockParameter("coverable-partition", coverablePartition);
		trigger.addBlockParameter("coverage-partition-pattern", pattern);
	}

	/**
	 * Adds the metric schema entries that are needed by all coverage metrics.
	 */
	private static void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName,
			String volumeName, boolean createCoverableMetric, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, String exposedMetricNameSuffix)
			throws ProjectConfigurationException {

		// The display name gets the group suffix only when each group has its own coverable
		// partition. A shared partition is not tied to one group and is named just "Coverable
		// Lines", for example.
		if (createCoverableMetric) {
			String displayName = "Coverable " + volumeName;
			if (useMultipleCoverablePartitions) {
				displayName += exposedMetricNameSuffix;
			}
			schema.addMetric(coverableVolumePartition,
					schema.createMetricIndexSource(coverableVolumePartition), displayName,
					"The absolute number of coverable " + volumeName.toLowerCase(),
					EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
					createMetricPropertiesForCoverableLines(exposeMetric));
		}

		// The covered metric is always per group and always suffixed, e.g. "Covered Lines (Line
		// Coverage)". It is summed and hidden unless exposed.
		schema.addMetric(coveredVolumePartition,
				schema.createMetricIndexSource(coveredVolumePartition),
				"Covered " + volumeName + exposedMetricNameSuffix, "The absolute number of covered " + volumeName.toLowerCase(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				createMetricPropertiesForCoveredLines(exposeMetric));

		// The ratio is covered divided by coverable, from the two partitions above. Example: 30
		// covered and 40 coverable lines give 0.75. Aggregation is NONE, so the ratio itself is
		// not summed.
		schema.addMetric(coverageMetricName,
				schema.createDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1.0),
				coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE,
				EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * Unless exposure is on, the coverable count is hidden. When exposed, it is marked as a size
	 * metric and quality neutral.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoverableLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[] { EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL };
		}
		return new EMetricProperty[] { EMetricProperty.HIDDEN };
	}

	/**
	 * An exposed covered count is marked LOW_IS_BAD, like the ratio. Otherwise it is hidden.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoveredLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[] { EMetricProperty.LOW_IS_BAD };
		}
		return new EMetricProperty[] { EMetricProperty.HIDDEN };
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Options are looked up by field name as strings, so renaming a field means updating these
		// literals too. Line and method options and "Exclude Test Code" are offered for any tool
		// set.
		List<ConfigurationItemBase> items = new ArrayList<>(Arrays.asList(getOptionForField("enableLineCoverageMetric"),
				getOptionForField("lineCoverageGrouping"), getOptionForField("exposeLineCoverageMetric"),
				getOptionForField("enableMethodCoverageMetric"), getOptionForField("methodCoverageGrouping"),
				getOptionForField("exposeMethodCoverageMetric"),
				getOptionForField("excludeTestCode")));

		// Branch options appear only when at least one tool in use is in
		// COVERAGE_TOOLS_WITH_BRANCH_COVERAGE.
		if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			items.add(getOptionForField("enableBranchCoverageMetric"));
			items.add(getOptionForField("branchCoverageGrouping"));
			items.add(getOptionForField("exposeBranchCoverageMetric"));
		}

		// MC/DC options appear only when CTC_TESTCOVERAGE is among the tools.
		if (tools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
			items.add(getOptionForField("enableMcdcCoverageMetric"));
			items.add(getOptionForField("mcdcCoverageGrouping"));
			items.add(getOptionForField("exposeMcDcCoverageMetric"));
		}
		// The items are registered under the "Test Coverage" group, and that group is then added
		// to the Testing quality indicator, which is created if it does not exist yet.
		template.registerConfigurationItems(TEST_COVERAGE_ANALYSIS_GROUP_NAME, TESTING_QUALITY_INDICATOR_NAME, items);
		template.getOrCreateQualityIndicatorTemplate(TESTING_QUALITY_INDICATOR_NAME)
				.addGroup(template.getAnalysisGroup(TEST_COVERAGE_ANALYSIS_GROUP_NAME));
	}

}
