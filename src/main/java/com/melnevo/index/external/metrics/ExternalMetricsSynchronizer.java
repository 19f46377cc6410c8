package com.melnevo.index.external.metrics;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Keeps the values of the external metrics (those {@link CustomExternalMetricsConfiguration} and metric schema uploads
 * add to the project as {@link IndexMetricSource}s) in step with the code: when a code commit deletes files, their
 * uploaded values are removed from the metrics index. The external metrics processor leaves them there.
 */
public class ExternalMetricsSynchronizer extends AnalysisStepBase {

	/** The changed code files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The metric schema of the project, with the sources of its metrics. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/** The metric values, one partition per external metric. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * Only deleted files are handled here; changed or added files keep their uploaded values.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		// With no deleted files, the metric schema is not read at all.
		if (deletedPaths.isEmpty()) {
			return;
		}
		List<String> metricIds = new ArrayList<>();
		for (IMetricSource source : metricSchemaIndex.getMetricSources()) {
			// Only index-backed sources have values in a partition of the metrics index; other
			// kinds of sources are skipped.
			if (source instanceof IndexMetricSource) {
				metricIds.add(((IndexMetricSource) source).getMetricPartition());
			}
		}
		// If no metric of the schema is index-backed, the metrics index is not touched.
		if (!metricIds.isEmpty()) {
			metricsIndex.removeEntries(deletedPaths, metricIds);
		}
	}
}
