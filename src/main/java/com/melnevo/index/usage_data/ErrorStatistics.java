/*
 * Holds five log counts as an immutable value that Jackson writes from the annotated private
 * fields, there being no getters; UsageData carries it as its errors section.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Fragment containing the numbers of errors and warnings in the logs. */
public class ErrorStatistics {

	@JsonProperty("workerLogErrors")
	private final int workerLogErrors;

	@JsonProperty("workerLogWarnings")
	private final int workerLogWarnings;

	@JsonProperty("serviceLogErrors")
	private final int serviceLogErrors;

	@JsonProperty("serviceLogWarnings")
	private final int serviceLogWarnings;

	@JsonProperty("parseLogWarnings")
	private final int parseLogWarnings;

	/**
	 * All five parameters are ints stored unchecked, so callers must pass them in field order.
	 */
	public ErrorStatistics(int workerLogErrors, int workerLogWarnings, int serviceLogErrors, int serviceLogWarnings,
			int parseLogWarnings) {
		this.workerLogErrors = workerLogErrors;
		this.workerLogWarnings = workerLogWarnings;
		this.serviceLogErrors = serviceLogErrors;
		this.serviceLogWarnings = serviceLogWarnings;
		this.parseLogWarnings = parseLogWarnings;
	}
}
