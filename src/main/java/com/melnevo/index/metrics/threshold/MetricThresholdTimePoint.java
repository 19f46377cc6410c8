package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Data structure ready for JSON serialization for transmitting time points of evaluated metric thresholds. It does not
 * contain any more information than necessary for time series information. In particular, only time stamps and not
 * date strings are used.
 */
@ExportToTypeScript
public class MetricThresholdTimePoint implements Serializable {

	/** Generated serial UID. */
	private static final long serialVersionUID = 1L;

	/** The time stamp (number of milliseconds after 1970) of the time point. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The value of the evaluated threshold for the time point. */
	@JsonProperty("value")
	private final @Nullable Double value;

	/**
	 * The date is reduced to epoch milliseconds; a null date throws here, while a null value is
	 * kept and allowed.
	 */
	public MetricThresholdTimePoint(Date date, Double value) {
		this.timestamp = date.getTime();
		this.value = value;
	}

	public Date getDate() {
		// A new Date is created on each call, so callers cannot change the stored time stamp.
		return new Date(timestamp);
	}

	public Double getValue() {
		return value;
	}

}
