package com.melnevo.index.monitoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.TreeMap;

/** The monitoring data of an instance: its id and named metric values. */
public class MonitoringInfo {

	@JsonProperty("instanceId")
	private final String instanceId;

	/**
	 * A TreeMap keeps the metrics sorted by name in the JSON.
	 */
	@JsonProperty("metrics")
	private final Map<String, Double> metrics = new TreeMap<>();

	public MonitoringInfo(String instanceId) {
		this.instanceId = instanceId;
	}

	/** Adds (or replaces) the value of a metric. */
	public void addMetric(String name, double value) {
		// A later value for the same name overwrites the earlier one.
		metrics.put(name, value);
	}
}
