/*
 * Buffers metric values from external analysis results and writes them to a metrics index in one
 * batch. Each extract call spreads the result's pairs into per-key lists of (path, value) held in
 * a shared map. Persist then hands each list to the index, and reset empties the map for the next
 * import. The index must be set through the setter before persist runs on a non-empty buffer.
 * Deletions are not handled here.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Processes metrics contained in an external analysis report. */
public class ExternalAnalysisResultMetricsProcessor
		extends ExternalAnalysisResultProcessorBase<PairList<String, Serializable>, ExternalAnalysisResultMetrics> {

	/** {@link MetricsIndex} in which the imported metrics should be stored. */
	private MetricsIndex metricsIndex;

	/** Collected metric values per uniform path, keyed by partition. */
	private final Map<String, PairList<String, Serializable>> newUniformPathsWithMetricsByPartition = new HashMap<>();

	/** Sets the metrics index that is to be written to. */
	public void setMetricsIndex(MetricsIndex metricsIndex) {
		this.metricsIndex = metricsIndex;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only code paths pass; the base class's two filter methods apply this check.
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.METRICS;
	}

	@Override
	public Class<ExternalAnalysisResultMetrics> getResultClass() {
		return ExternalAnalysisResultMetrics.class;
	}

	@Override
	public boolean extract(String partitionIgnored, UniformPath uniformPath,
			ExternalAnalysisResultMetrics analysisResult, CommitDescriptor commit, BasicTokenElementInfo element) {

		// The partition argument is ignored; grouping uses the first string of each pair in the
		// result's data. For example, pairs (a, 5) and (b, 7) for path src/X.java add (src/X.java,
		// 5) under key a and (src/X.java, 7) under key b.
		PairList<String, Serializable> metricsByPartition = analysisResult.getData();
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newUniformPathsWithMetricsByPartition.computeIfAbsent(
					partition, x -> new PairList<>());
			// Extracting the same path twice appends a second entry rather than replacing the
			// first, and both are later passed to the index.
			partitionEntries.add(uniformPath.toString(), metricsByPartition.getSecond(i));
		}

		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		for (Map.Entry<String, PairList<String, Serializable>> metricAndPartitionEntry : newUniformPathsWithMetricsByPartition
				.entrySet()) {
			// Each grouping key is passed as the second argument of setValues, together with that
			// key's full list of (path, value) pairs.
			metricsIndex.setValues(metricAndPartitionEntry.getValue(), metricAndPartitionEntry.getKey());
		}
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// nothing to do here
	}

	@Override
	public void reset() {
		newUniformPathsWithMetricsByPartition.clear();
	}

}
