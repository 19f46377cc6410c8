/*
 * Validates a project's list of threshold configurations, each tied to a time specification,
 * before the option is accepted. validate resolves each entry's concrete date from the project's
 * baseline and repository revision indexes, sorts the list in place, and rejects duplicate dates.
 * It then requires that only the first entry lacks a date, and finally delegates to
 * DatedMetricThresholdConfigurations for the remaining checks. Storage and configuration failures
 * are reported as the returned message rather than thrown, and the sort permanently reorders the
 * public field.
 */
package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.CustomTypeOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Holds information about the threshold configuration list of a project (including thresholds,
 * metrics, ...) together with different time specifications.
 */
@OptionCategory(category = EOptionCategory.THRESHOLDS)
@ExportToTypeScript
public class ProjectThresholdConfigurationsOption implements IOption {
    private static final long serialVersionUID = 1L;
    public static final String OPTION_NAME = "threshold.configurations";
    public static final String OPTION_DESCRIPTION = "Threshold Configuration List";

    /** The list of all configurations with their different time specifications. */
    @JsonProperty("thresholdConfigurationsWithTimeSpecification")
    @CustomTypeOption
    @OptionFieldDescription(description = "Threshold configuration list")
    public @Nullable List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification = null;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // This check sits outside the try block, so a null list surfaces as a NullPointerException
        // with this text instead of as a returned message.
        Preconditions.checkNotNull(thresholdConfigurationsWithTimeSpecification,
                "Must not be null if set from the UI");
        try {
            // Dates must be resolved first, because the uniqueness and position checks below read
            // only getEvaluatedDate and would otherwise see unresolved values.
            evaluateDates(storageInfo);
            // The sort mutates the field itself, and it must run before
            // ensureTimeSpecificationsCorrect, which judges entries by their position in the list.
            Collections.sort(thresholdConfigurationsWithTimeSpecification);
            ensureDatesUnique(thresholdConfigurationsWithTimeSpecification);
            ensureTimeSpecificationsCorrect(thresholdConfigurationsWithTimeSpecification);
        } catch (StorageException | MetricThresholdConfigurationException e) {
            // Any storage failure while opening the indexes or evaluating dates, and any rule
            // violation below, ends validation early with that exception's message.
            return e.getMessage();
        }
        // This is reached only when every local check has passed; its result becomes validate's
        // result.
        return DatedMetricThresholdConfigurations
                .areConfigurationsWithTimeSpecificationValid(thresholdConfigurationsWithTimeSpecification, storageInfo);
    }

    /**
     * Evaluates the dates of all
     * {@link MetricThresholdConfigurationWithTimeSpecification}s using the baseline and revision indexes.
     */
    private void evaluateDates(IStorageInfo storageInfo) throws StorageException {
        BaselineIndex baselineIndex = storageInfo.getProjectStorageSystem().openProjectIndex(BaselineIndex.class, null);
        RepositoryRevisionIndex revisionIndex = storageInfo.getProjectStorageSystem()
                .openProjectIndex(RepositoryRevisionIndex.class, null);

        // Each entry stores its own evaluated date, which the later checks read back through
        // getEvaluatedDate.
        for (MetricThresholdConfigurationWithTimeSpecification entry : thresholdConfigurationsWithTimeSpecification) {
            entry.evaluateDate(baselineIndex, revisionIndex);
        }
    }

    /**
     * Ensures that no date is used twice. <br>
     * Throws an exception in case two of the given configurations have the same {@link Date}.
     */
    private static void ensureDatesUnique(
            List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
            throws MetricThresholdConfigurationException {
        Set<Date> usedDates = new HashSet<>();
        for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
            Date date = configurationWithTimeSpecification.getEvaluatedDate();

            // HashSet.add returns false when an equal Date is already present, and Date equality
            // compares exact milliseconds. Null also counts as a value here, so two entries
            // without a date fail as well. For example, dates [null, d1, d1] are rejected when the
            // third entry is added.
            if (!usedDates.add(date)) {
                throw new MetricThresholdConfigurationException("Date is used multiple times: " + date);
            }
        }
    }

    /**
     * Ensures that the first configuration in the given list has no evaluated date and all other
     * configurations have a non-null evaluated date. <br>
     * Throws an exception in case these conditions are violated.
     */
    private static void ensureTimeSpecificationsCorrect(
            List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
            throws MetricThresholdConfigurationException {
        // An empty list passes this check, and so does an empty list in ensureDatesUnique.
        if (thresholdConfigurationsWithTimeSpecification.isEmpty()) {
            return;
        }

        // The entry at position 0 after sorting is the one allowed to have no date; any date on it
        // is an error.
        if (thresholdConfigurationsWithTimeSpecification.get(0).getEvaluatedDate() != null) {
            throw new MetricThresholdConfigurationException("Evaluated date of first threshold configuration must be null.");
        }

        // Every entry after the first must have a resolved date. Combined with the uniqueness
        // check, every later entry therefore has its own distinct date.
        for (MetricThresholdConfigurationWithTimeSpecification thresholdConfiguration : Iterables
                .skip(thresholdConfigurationsWithTimeSpecification, 1)) {
            if (thresholdConfiguration.getEvaluatedDate() == null) {
                throw new MetricThresholdConfigurationException("Evaluated date of threshold configuration "
                        + thresholdConfiguration.getThresholdConfigurationName() + " can't be null.");
            }
        }
    }
}
