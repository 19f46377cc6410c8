package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;

/** Fragment containing how often the ABAP and connector versions of the connected SAP systems occur. */
public class SapVersionCounts {

	@JsonProperty("abapVersions")
	private final Map<String, Integer> abapVersions;

	@JsonProperty("connectorVersions")
	private final Map<String, Integer> connectorVersions;

	/**
	 * Keys are the version strings and values how often each was counted. The counters are
	 * converted once, here, when the fragment is built.
	 */
	public SapVersionCounts(CounterSet<String> abapVersionFrequency, CounterSet<String> connectorVersionFrequency) {
		this.abapVersions = abapVersionFrequency.toMap();
		this.connectorVersions = connectorVersionFrequency.toMap();
	}
}
