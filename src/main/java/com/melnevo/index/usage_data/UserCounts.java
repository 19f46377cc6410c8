/*
 * Immutable holder of four user counts for the last week, month, quarter and year, written out by
 * Jackson under the JSON property name on each field.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Fragment containing information about user counts */
public class UserCounts {

	@JsonProperty("lastWeek")
	private final int lastWeek;

	@JsonProperty("lastMonth")
	private final int lastMonth;

	@JsonProperty("lastQuarter")
	private final int lastQuarter;

	@JsonProperty("lastYear")
	private final int lastYear;

	public UserCounts(int lastWeek, int lastMonth, int lastQuarter, int lastYear) {
		this.lastWeek = lastWeek;
		this.lastMonth = lastMonth;
		this.lastQuarter = lastQuarter;
		this.lastYear = lastYear;
	}
}
