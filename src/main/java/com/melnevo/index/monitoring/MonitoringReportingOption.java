/*
 * Configuration option whose schedule string drives MonitoringDataUploadTrigger through the
 * ScheduleOption annotation; the trigger reads this option back as its triggering option and stops
 * when it is absent. The schedule defaults to the empty string, which its field description says
 * turns uploads off.
 */
package com.melnevo.index.monitoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Configuration option for monitoring data reporting. */
@OptionCategory(category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 200)
public class MonitoringReportingOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The technical option name. */
	public static final String OPTION_NAME = "monitoring-reporting";

	/** The readable name of the option. */
	public static final String OPTION_DESCRIPTION = "Monitoring Data Reporting";

	/**
	 * The JSON property name fixes the key under which the schedule is stored, independent of the
	 * field name.
	 */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(description = "How often to transmit monitoring data. Leave empty to disable.")
	@ScheduleOption(triggerClass = MonitoringDataUploadTrigger.class)
	public String transmissionSchedule = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returns null for every input, so this option adds no validation of its own.
		return null;
	}
}
