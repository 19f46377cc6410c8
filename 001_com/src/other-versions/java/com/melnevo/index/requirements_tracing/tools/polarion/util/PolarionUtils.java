package com.melnevo.index.requirements_tracing.tools.polarion.util;

import org.solmerio.lib.commons.string.StringUtils;

public class PolarionUtils {
	/**
	 * Strips a trailing slash if it exists and ensures the connection string ends with /ws/services
	 */
	public static String buildConnectionString(String connectionString) {
		return StringUtils.ensureEndsWith(StringUtils.stripSuffix(connectionString, "/"), "/ws/services");
	}
}
