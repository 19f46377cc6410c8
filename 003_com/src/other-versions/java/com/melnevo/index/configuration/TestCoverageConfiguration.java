/*
 * Turns four coverage kinds (line, method, branch and MC/DC) into code metrics and triggers for a
 * project. Each kind has an enable flag, a flag that exposes its absolute counts, and a list of
 * name/regex groups over upload partitions. configureProject passes each kind to
 * createCoverageSupportIfEnabled, which checks every group's pattern, adds that group's metrics
 * through addCoverageMetricSchema and registers one trigger that carries all the groups.
 * registerQualityIndicators chooses which of these options the user is offered, based on the
 * analysis tools present.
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
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration for default test coverage support. */
@SuppressWarnings("deprecation")
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/**
	 * Metric descriptions start in lower case because they are used two ways: after ENABLES_PREFIX
	 * in the option description, and passed through StringUtils.capitalize as the metric
	 * description in configureProject.
	 */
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
	 * Joined with a description, this reads "Enables a metric for the relative amount ...".
	 */
	private static final String ENABLES_PREFIX = "Enables a ";

	/**
	 * Base ids of the ratio metrics. The first group of a kind uses the id as it stands; later
	 * groups append their index, e.g. "test-coverage1".
	 */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";
	private static final String METHOD_COVERAGE_METRIC_ID = "method-coverage";
	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";
	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	private static final String GROUPING_SUFFIX = " Partition Grouping";
	/**
	 * Shown to users as the format of every grouping option: pairs of "name -> pattern", separated
	 * by commas.
	 */
	private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions that match the upload partitions that should be "
			+ "grouped into this metric. Patterns are not required to be disjunctive. Separate the name and pattern with -> and multiple name/pattern pairs with comma. Example: "
			+ "'UI Test Coverage -> ui-test-.*'";

	/**
	 * The coverage metrics provided by {@link TestCoverageConfiguration} are used for this indicator.
	 */
	public static final String TESTING_QUALITY_INDICATOR_NAME = "Testing";
	/**
	 * Analysis group containing test coverage support only.
	 */
	private static final String TEST_COVERAGE_ANALYSIS_GROUP_NAME = "Test Coverage";

	/** Tools which can be used to measure branch coverage. */
	public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
			EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE,
			EAnalysisTool.JACOCO, EAnalysisTool.COBERTURA, EAnalysisTool.GCOV, EAnalysisTool.LCOV);

	/** Enable/Disable metric for coverage of things that are of 'line' volume. */
	@ConfigExposed(name = "Line Coverage", description = ENABLES_PREFIX + LINE_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableLineCoverageMetric = true;

	/** Expose absolute coverage metrics. */
	@ConfigExposed(name = EXPOSE_LINE_COVERAGE, description = EXPOSE_LINE_COVERAGE_DESCRIPTION)
	private boolean exposeLineCoverageMetric = false;

	/** Creates a separate coverage metric for each group in the pairlist. */
	@ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

	/** Enable/Disable metric for coverage of function/methods. */
	@ConfigExposed(name = "Method Coverage", description = ENABLES_PREFIX + METHOD_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMethodCoverageMetric = false;

	/** Expose absolute coverage metrics. */
	@ConfigExposed(name = EXPOSE_METHOD_COVERAGE, description = EXPOSE_METHOD_COVERAGE_DESCRIPTION)
	private boolean exposeMethodCoverageMetric = false;

	/** Creates a separate coverage metric for each group in the pairlist. */
	@ConfigExposed(name = "Method Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> methodCoverageGrouping = PairList.from("Method Coverage", ".*");

	/** Enables a metric for relative branch coverage. */
	@ConfigExposed(name = "Branch Coverage", description = ENABLES_PREFIX + BRANCH_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableBranchCoverageMetric = false;

	/** Exposes absolute branche coverage metrics. */
	@ConfigExposed(name = EXPOSE_BRANCH_COVERAGE, description = EXPOSE_BRANCH_COVERAGE_DESCRIPTION)
	private boolean exposeBranchCoverageMetric = false;

	/** Creates a separate branch coverage metric for each group in the pairlist. */
	@ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

	/** Enables a metric for relative MC/DC coverage. */
	@ConfigExposed(name = "MC/DC Coverage", description = ENABLES_PREFIX + MCDC_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMcdcCoverageMetric = false;

	/** Exposes absolute MC/DC coverage metrics. */
	@ConfigExposed(name = EXPOSE_MCDC_COVERAGE, description = EXPOSE_MCDC_COVERAGE_DESCRIPTION)
	private boolean exposeMcDcCoverageMetric = false;

	/** Creates a separate MC/DC coverage metric for each group in the pairlist. */
	@ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

	/** Constructor. */
	public TestCoverageConfiguration() {
		super();
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Line coverage gets an extra cheap, parallel delta trigger that merges input deltas,
		// besides the metric trigger created below.
		if (enableLineCoverageMetric) {
			proxy.createTrigger(
					new TriggerBuilder(LineCoverageUniformPathDeltaSynchronizer.class,
							ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP)
									.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
											Boolean.toString(true)));
		}

		// Each call passes the shared coverable partition and the base name of the covered
		// partition for one kind; a disabled kind returns at once and adds nothing.
		createCoverageSupportIfEnabled(enableLineCoverageMetric, exposeLineCoverageMetric, lineCoverageGrouping,
				"Line Coverage", LineCoverageMetricSynchronizer.class, "Lines", LINE_COVERAGE_METRIC_ID,
				"test-coverable-lines", "test-covered-lines", StringUtils.capitalize(LINE_COVERAGE_METRIC_DESCRIPTION),
				proxy);

		createCoverageSupportIfEnabled(enableMethodCoverageMetric, exposeMethodCoverageMetric, methodCoverageGrouping,
				"Method Coverage", MethodCoverageMetricSynchronizer.class, "Methods", METHOD_COVERAGE_METRIC_ID,
				"test-coverable-methods", "test-covered-methods",
				StringUtils.capitalize(METHOD_COVERAGE_METRIC_DESCRIPTION), proxy);

		createCoverageSupportIfEnabled(enableBranchCoverageMetric, exposeBranchCoverageMetric, branchCoverageGrouping,
				"Branch Coverage", BranchCoverageMetricSynchronizer.class, "Branches", BRANCH_COVERAGE_METRIC_ID,
				"test-coverable-branches", "test-covered-branches",
				StringUtils.capitalize(BRANCH_COVERAGE_METRIC_DESCRIPTION), proxy);

		createCoverageSupportIfEnabled(enableMcdcCoverageMetric, exposeMcDcCoverageMetric, mcdcCoverageGrouping,
				"MC/DC Coverage", McDcCoverageMetricSynchronizer.class, "MC/DC criteria", MCDC_COVERAGE_METRIC_ID,
				"test-coverable-mcdc", "test-covered-mcdc", StringUtils.capitalize(MCDC_COVERAGE_METRIC_DESCRIPTION),
				proxy);
	}

	/** Configures and adds a coverage metric if enabled. */
	private static void createCoverageSupportIfEnabled(boolean enabled, boolean exposeMetric,
			PairList<String, String> grouping, String defaultMetricName,
			Class<? extends CoverageMetricSynchronizerBase> triggerClass, String volumeName,
			String metricIdBase, String coverablePartition, String coveredPartitionBase, String description,
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A disabled kind adds no metrics and no trigger, whatever its grouping holds.
		if (!enabled) {
			return;
		}

		// An empty grouping falls back to one group matching every partition, so an enabled kind
		// always yields at least one metric. Only the parameter is reassigned; the configuration
		// field stays empty.
		if (grouping.isEmpty()) {
			grouping = PairList.from(defaultMetricName, ".*");
		}

		// One trigger serves all groups of this kind; each group is added to it as a block
		// parameter in the loop.
		TriggerBuilder trigger = new TriggerBuilder(triggerClass,
				ETriggerConcurrency.PARALLEL);
		for (int i = 0; i < grouping.size(); i++) {
			// A null or empty group name falls back to the kind's default name, e.g. "Line
			// Coverage".
			String name = StringUtils.defaultIfNullOrEmpty(grouping.getFirst(i), defaultMetricName);
			String pattern = grouping.getSecond(i);
			// The pattern is compiled only to check it. A bad pattern aborts with a message naming
			// the volume and the group, and the raw string, not the compiled form, goes to the
			// trigger.
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException("Could not compile pattern '" + pattern + "' for "
						+ volumeName + " coverage metric " + name + ": " + e.getMessage(), e);
			}

			// Example: groups ("Line Coverage", ".*") and ("UI", "ui-test-.*") give ids
			// test-coverage and test-coverage1, and covered partitions test-covered-lines and
			// test-covered-lines1.
			String metricId = metricIdBase;
			String coveredPartition = coveredPartitionBase;
			if (i > 0) {
				metricId = metricId + i;
				coveredPartition = coveredPartition + i;
			}

			// The suffix, e.g. " (UI)", keeps the covered-count metric names of different groups
			// apart.
			String exposedMetricNameSuffix = " (" + name + ")";

			// Only the first group (i == 0) creates the coverable metric. Every group divides by
			// that same coverable partition, while each group has its own covered partition.
			addCoverageMetricSchema(proxy.getCodeMetricSchema(), new MetricDescriptor(name,
							name + ": " + description),
					coverablePartition, coveredPartition, metricId, volumeName, i == 0, exposeMetric,
					exposedMetricNameSuffix);
			// Tells the trigger to fill this group's covered partition from uploads whose
			// partition matches the pattern.
			trigger.addBlockParameter("coverage-partition-group",
					AnalysisStepParameter.buildParameterPair(coveredPartition, pattern));
		}
		// The trigger is registered only after the loop has handled every group.
		proxy.createTrigger(trigger);
	}

	/** Adds a coverage metric to the code metric schema */
	private static void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName, String volumeName,
			boolean createCoverableMetric, boolean exposeMetric, String exposedMetricNameSuffix)
			throws ProjectConfigurationException {

		// The coverable count is added once per kind, summed over the hierarchy and hidden unless
		// exposed.
		if (createCoverableMetric) {
			schema.addMetric(coverableVolumePartition,
					schema.createMetricIndexSource(coverableVolumePartition), "Coverable " + volumeName,
					"The absolute number of coverable " + volumeName.toLowerCase(), EMetricValueType.NUMERIC,
					EAggregation.SUM, createMetricPropertiesForCoverableLines(exposeMetric));
		}

		// The covered count carries the group suffix in its display name and is summed like the
		// coverable count.
		schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
				"Covered " + volumeName + exposedMetricNameSuffix,
				"The absolute number of covered " + volumeName.toLowerCase(), EMetricValueType.NUMERIC,
				EAggregation.SUM, createMetricPropertiesForCoveredLines(exposeMetric));

		// The coverage value divides covered by coverable, e.g. 30 covered of 120 coverable lines
		// gives 0.25. It is marked as a ratio where low values are bad, and it is not summed
		// (EAggregation.NONE).
		schema.addMetric(coverageMetricName,
				schema.createDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1),
				coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC,
				EAggregation.NONE, EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * An exposed coverable count is a quality-neutral size metric; an unexposed one is only
	 * hidden.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoverableLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[]{EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL};
		}
		return new EMetricProperty[]{EMetricProperty.HIDDEN};
	}

	/**
	 * An exposed covered count is marked low-is-bad; an unexposed one is only hidden.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoveredLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[]{EMetricProperty.LOW_IS_BAD};
		}
		return new EMetricProperty[]{EMetricProperty.HIDDEN};
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The string arguments match the field names declared above, so renaming a field needs the
		// matching string changed too. Line and method options are always offered.
		List<ConfigurationItemBase> items = new ArrayList<>(Arrays.asList(getOptionForField("enableLineCoverageMetric"),
				getOptionForField("lineCoverageGrouping"), getOptionForField("exposeLineCoverageMetric"),
				getOptionForField("enableMethodCoverageMetric"), getOptionForField("methodCoverageGrouping"),
				getOptionForField("exposeMethodCoverageMetric")));
		// Branch options appear only if at least one tool in COVERAGE_TOOLS_WITH_BRANCH_COVERAGE
		// is among the project's tools.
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

		// Registers the options under the "Test Coverage" group of the "Testing" indicator, then
		// adds that group to the indicator template, creating the template if it is absent.
		template.registerConfigurationItems(TEST_COVERAGE_ANALYSIS_GROUP_NAME, TESTING_QUALITY_INDICATOR_NAME, items);
		template.getOrCreateQualityIndicatorTemplate(TESTING_QUALITY_INDICATOR_NAME)
				.addGroup(template.getAnalysisGroup(TEST_COVERAGE_ANALYSIS_GROUP_NAME));
	}
}
