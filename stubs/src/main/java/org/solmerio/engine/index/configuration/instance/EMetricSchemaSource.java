// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.EMetricSchemaSource (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** Where the schema of the metrics a threshold refers to comes from. */
public enum EMetricSchemaSource {

	/** The metrics of non-code files. */
	NON_CODE_METRICS,

	/** The metrics of issues. */
	ISSUE_METRICS,

	/** The metrics of specification items. */
	SPEC_ITEM_METRICS,

	/** The metrics of test queries. */
	TEST_QUERY_METRICS,

	/** The metrics of test executions. */
	TEST_EXECUTION_METRICS
}
