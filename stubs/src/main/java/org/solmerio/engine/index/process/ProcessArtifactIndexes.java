// Stand-in for the host engine's org.solmerio.engine.index.process.ProcessArtifactIndexes (not part of this program): only the members this program calls.
package org.solmerio.engine.index.process;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;

/** The types of the indexes of the process artifacts (non-code files) of a project, to open them by type and store name. */
public class ProcessArtifactIndexes {

	/** The type of the index of the directories of the process artifacts. */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** The type of the index of the contents of the process artifacts. */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** The type of the index of the metric schema of the process artifacts. */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** The type of the index of the metric trends of the process artifacts. */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	/** The type of the index of the metrics of the process artifacts by directory. */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;
}
