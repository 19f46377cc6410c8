// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionIndexes (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;

/** The types of the indexes of the test executions of a project, to open them by type and store name. */
public class TestExecutionIndexes {

	/** The type of the index of the directories of the test executions. */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** The type of the index of the contents of the test executions. */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;

	/** The type of the index of the metrics of the test executions by directory. */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** The type of the index of the metric trends of the test executions. */
	public static final Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
}
