// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion101Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

/** Migration of version 101, in which tests became test executions; used for the test paths stored by the program. */
public class MigrateVersion101Dashboards {

	/** The prefix of the uniform paths of tests before version 101. */
	private static final String TEST_PREFIX = "-test-";

	/** The prefix of the uniform paths of test executions from version 101 on. */
	private static final String TEST_EXECUTION_PREFIX = "-test-execution-";

	/** Converts the uniform path of a test into that of its test execution; other paths stay as they are. */
	public static String convertTestToTestExecution(String uniformPath) {
		if (!uniformPath.startsWith(TEST_PREFIX)) {
			return uniformPath;
		}
		return TEST_EXECUTION_PREFIX + uniformPath.substring(TEST_PREFIX.length());
	}
}
