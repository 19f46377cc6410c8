/*
 * Turns process step information from external analysis results for non-code paths into a text
 * artifact plus three metrics per path. Extract appends one entry per path to each of four
 * parallel lists. Persist writes the metrics under the names count, time and assessment, stores
 * the artifacts and records their history for the commit, and reset clears the lists. Deletion
 * removes the same artifacts and metric names and writes a DELETE history entry per path. The
 * element history index must be set through the setter before persist or processDeleted use it.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processes process-related data contained in an {@link ExternalAnalysisResultProcessStepInfo}.
 * <p>
 * Stores the data in several indexes: the description as a text artifact and count, time and assessment as metrics.
 */
public class ExternalAnalysisResultProcessStepInfoProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalProcessStepInfo, ExternalAnalysisResultProcessStepInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The index that the process data will be written into. Must be set in the index definition as additional index
	 * access.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-artifacts")
	private TokenElementIndex processArtifactIndex;

	/**
	 * The index that the process data will be written into. Must be set in the index definition as additional index
	 * access.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-metrics")
	private MetricsIndex processMetricsIndex;

	/** The index containing information about the history of the artifacts. */
	private ElementHistoryIndex elementHistoryIndex;

	/**
	 * Parallel buffers keyed by uniform path string. Every successful extract adds exactly one
	 * entry to each, so all four keep the same length and order.
	 */
	private final PairList<String, TokenElementInfo> artifactContent = new PairList<>();
	private final PairList<String, Double> counts = new PairList<>();
	private final PairList<String, Double> executionTimes = new PairList<>();
	private final PairList<String, Assessment> assessments = new PairList<>();

	/** Sets the element history index that is to be written to. */
	public void setElementHistoryIndex(ElementHistoryIndex elementHistoryIndex) {
		this.elementHistoryIndex = elementHistoryIndex;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isNonCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.NON_CODE;
	}

	@Override
	public Class<ExternalAnalysisResultProcessStepInfo> getResultClass() {
		return ExternalAnalysisResultProcessStepInfo.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultProcessStepInfo analysisResult,
			CommitDescriptor commit,
			BasicTokenElementInfo element) {
		ExternalProcessStepInfo processInfo = analysisResult.getData();
		// Returning false tells the caller this data could not be used, and nothing is buffered
		// for this path.
		if (processInfo == null) {
			LOGGER.warn("Missing process info for " + uniformPath);
			return false;
		}


		// The partition argument is not used; entries are keyed by path string alone.
		String uniformPathString = uniformPath.toString();
		artifactContent.add(uniformPathString, buildTextElement(uniformPathString, processInfo.getDescription()));
		// The count is converted to double to fit the Double-valued list that goes to the metrics
		// index.
		counts.add(uniformPathString, (double) processInfo.getCountOrDefault());
		executionTimes.add(uniformPathString, processInfo.getTime());
		Assessment assessment = processInfo.getAssessment();
		// A missing assessment is replaced by a fresh default Assessment, so the assessment list
		// never holds null.
		if (assessment == null) {
			assessment = new Assessment();
		}
		assessments.add(uniformPathString, assessment);

		return true;
	}

	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		// A null description becomes an empty string, and line breaks are normalized to a single
		// newline before the text is wrapped as a TEXT-language element for this path.
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath,
				ELanguage.TEXT, StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Because all four lists are filled together, an empty artifact list means nothing at all
		// is buffered, and no index is written.
		if (artifactContent.isEmpty()) {
			return;
		}

		// These three metric names must match the ones removed in processDeleted.
		processMetricsIndex.setValues(this.counts, "count");
		processMetricsIndex.setValues(this.executionTimes, "time");
		processMetricsIndex.setValues(this.assessments, "assessment");
		processArtifactIndex.setValues(this.artifactContent);
		// History is calculated after the new artifacts are stored, from the same artifact list
		// and the commit passed to persist.
		new TokenElementIndexesUpdater(processArtifactIndex, elementHistoryIndex).calculateAndStoreAddedOrChangedHistory(commit, artifactContent);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths,
			CommitDescriptor commit) throws StorageException {
		// Partitions are dropped; only the path strings are used for removal and history.
		Collection<String> deletedProcessInfos = CollectionUtils.map(deletedPartitionAndPaths,
				PartitionAndPath::getUniformPath);

		processArtifactIndex.removeValues(deletedProcessInfos);
		processMetricsIndex.removeEntries(deletedProcessInfos, new String[]{"count", "time", "assessment"});

		for (String deletedProcessInfo : deletedProcessInfos) {
			// Each deleted path gets a DELETE history entry tied to this commit, whether or not it
			// had buffered data.
			this.elementHistoryIndex.setValue(deletedProcessInfo,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit));
		}
	}

	@Override
	public void reset() {
		artifactContent.clear();
		counts.clear();
		executionTimes.clear();
		assessments.clear();
	}
}
