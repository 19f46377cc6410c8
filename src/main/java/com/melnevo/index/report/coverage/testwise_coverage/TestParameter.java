package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds information about one test parameter.
 */
public record TestParameter(
		/** The value of the parameter */
		@JsonProperty("value") String value,

		/**
		 * The name of the parameter. This is nullable and can be used to represent named parameters and store them as
		 * key-value-pairs instead of just values.
		 */
		@JsonProperty("name") @Nullable String name
) {
	@Override
	public String toString() {
		// A null or empty name yields just the value, so unnamed parameters appear without "=".
		if (StringUtils.isEmpty(name)) {
			return value;
		}
		return name + "=" + value;
	}
}
