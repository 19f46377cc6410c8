/*
 * Keeps ReportResultByCodePathIndex, which maps code paths to the import infos from parsed
 * reports, in step with report and content changes. execute removes the entries of deleted
 * content. It then gathers every code path named by the current infos of added or changed reports,
 * or by the previous infos of changed or deleted reports, and processes these paths in chunks of
 * 500. For each chunk, stored infos from affected reports are dropped, infos from current reports
 * are re-added with their locations adjusted to the current content, and paths left without infos
 * are removed. A PROCESSING step is then appended to the commit's status, and the status is
 * created if needed.
 */
package com.melnevo.index.report;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Takes parsed reports and sorts findings / coverage by paths.
 */
public class AnalysisReportSorter extends AnalysisStepBase {

	/**
	 * Number of code paths whose stored infos and content are read and written together.
	 */
	private static final int CHUNK_SIZE = 500;

	/** Reports to path map */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ParsedReportIndex parsedReportIndex;

	/**
	 * Previous report contents reveal the paths that older versions of changed or deleted reports
	 * referred to, so their stale infos can be removed.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ParsedReportIndex previousParsedReportIndex;

	/** Report paths that are added or removed. */
	@DeltaSource(ParsedReportIndex.class)
	private KeyDelta parsedReportDelta;

	/** Read-only content elements */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex previousContentIndex;
	/** Elements that are added or removed. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Code paths to findings/updates index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** Status file */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@Override
	public void execute() throws StorageException {
		try {
			// Deleted content loses all of its stored infos here at once; the removal further down
			// keeps these paths out of the chunks, so they are not written again.
			if (!contentDelta.getDeletedKeys().isEmpty()) {
				reportResultByCodePathIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
			}
			Set<String> elementsToUpdate = new HashSet<>();
			// These names and changedReportValues stay aligned by index, and processChunk relies
			// on that to pair each info with its report name.
			List<String> addedOrChangedReportNames = parsedReportDelta.getAddedOrChangedKeysAsStrings();
			List<ExternalAnalysisImportInfos> changedReportValues = parsedReportIndex.getValues(addedOrChangedReportNames);
			Set<String> affectedReportPaths = CollectionUtils.unionSet(
					addedOrChangedReportNames,
					parsedReportDelta.getDeletedKeysAsStrings());

			insertPathsFromInfos(changedReportValues, elementsToUpdate);
			// Example: x.java, referenced only by report r1, which was deleted, enters the set
			// here; its chunk removes r1's infos, nothing is re-added, and x.java is removed from
			// the index.
			insertPathsFromInfos(
					previousParsedReportIndex.getValues(new ArrayList<>(affectedReportPaths)),
					elementsToUpdate);

			CollectionUtils.removeAll(elementsToUpdate, contentDelta.getDeletedKeysAsStrings());

			for (List<String> chunk : Iterables.partition(elementsToUpdate, CHUNK_SIZE)) {
				processChunk(chunk, addedOrChangedReportNames, changedReportValues, affectedReportPaths);
			}

			reportStatus(null);
		} catch (Throwable t) {
 			// Failures still add a PROCESSING step carrying the error before the throwable is
 			// rethrown unchanged.
 			reportStatus(t);
			throw t;
		}
	}

	/**
	 * Every changed report's full info list is scanned for each chunk, but only infos whose path
	 * belongs to this chunk are taken. Paths without a current content element are stored without
	 * location adjustment.
	 */
	private void processChunk(List<String> elementsToUpdate, List<String> addedOrChangedReportNames,
			List<ExternalAnalysisImportInfos> changedReportValues, Set<String> affectedReportPaths) throws StorageException {
		Map<String, ExternalAnalysisImportInfos> resultsByCodePath = filterInfos(elementsToUpdate, affectedReportPaths);

		List<TokenElementInfo> currentElements = contentIndex.getValues(elementsToUpdate);
		Map<String, TokenElementInfo> currentElementByPath = new HashMap<>();
		Map<String, LocationAdjuster> adjusterByPath = new HashMap<>();
		for (TokenElementInfo currentElement : currentElements) {
			if (currentElement == null) {
				continue;
			}
			currentElementByPath.put(currentElement.getUniformPath(), currentElement);
			adjusterByPath.put(currentElement.getUniformPath(),
					new LocationAdjuster(currentElement.getText(), currentElement.getText()));
		}

		for (int i = 0; i < addedOrChangedReportNames.size(); i++) {
			for (ExternalAnalysisImportInfo<?> info : changedReportValues.get(i).getInfos()) {
				String codePath = info.getUniformPath();
				if (!resultsByCodePath.containsKey(codePath)) {
					continue;
				}
				// Records which report the info came from, so that a later change to that report
				// lets filterInfos remove it.
				info.setReportUniformPath(addedOrChangedReportNames.get(i));
				if (currentElementByPath.get(codePath) != null) {
					adjustLocations(info, adjusterByPath.get(codePath), currentElementByPath.get(codePath));
				}
				resultsByCodePath.get(codePath).addInfo(info);
			}
		}
		persistResults(resultsByCodePath);
	}

	/**
	 * Returns an entry for every path in the chunk, starting from the stored infos or from an
	 * empty container. Infos whose report was added, changed or deleted are removed here, so the
	 * re-added current versions do not sit beside old ones.
	 */
	private Map<String, ExternalAnalysisImportInfos> filterInfos(List<String> elementsToUpdateList,
			Set<String> changedReportPaths) throws StorageException {
		List<ExternalAnalysisImportInfos> analysisImportInfosList = reportResultByCodePathIndex
				.getValues(elementsToUpdateList);
		HashMap<String, ExternalAnalysisImportInfos> resultsByCodePath = new HashMap<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			ExternalAnalysisImportInfos externalAnalysisImportInfos = Optional
					.ofNullable(analysisImportInfosList.get(i))
					.orElse(new ExternalAnalysisImportInfos());
			resultsByCodePath.put(elementsToUpdateList.get(i), externalAnalysisImportInfos);
			// Remove old reports.
			externalAnalysisImportInfos.removeIf(info -> changedReportPaths.contains(info.getReportUniformPath()));
		}
		return resultsByCodePath;
	}

	/**
	 * Coverage infos are shifted with the adjuster and the element path. Findings infos are
	 * shifted, and then only those passing a deletion filter built from the element's filter
	 * deletions and text length are kept. Other info types are left unchanged.
	 */
	private static void adjustLocations(ExternalAnalysisImportInfo<?> info, LocationAdjuster adjuster,
			TokenElementInfo currentElement) {
		if (info instanceof ExternalAnalysisImportInfoLineCoverage lineCoverage) {
			lineCoverage.adjustCoverage(adjuster, currentElement.getUniformPath());
		} else if (info instanceof ExternalAnalysisImportInfoFindings infoFindings) {
			infoFindings.adjustFindings(adjuster);
			infoFindings.retainMatching(FindingsDeletionFilterUtils.createDeletionFilter(
					currentElement.getFilterDeletions(), currentElement.getText().length()));
		}
	}

	private static void insertPathsFromInfos(List<ExternalAnalysisImportInfos> reportValues,
			Set<String> elementsToUpdate) {
		// Null report values are skipped; paths from all remaining infos are added to the set, so
		// duplicates collapse.
		reportValues.stream()
				.filter(Objects::nonNull)
				.map(ExternalAnalysisImportInfos::getInfos)
				.flatMap(Collection::stream)
				.map(ExternalAnalysisImportInfo::getUniformPath)
				.forEach(elementsToUpdate::add);
	}

	/**
	 * Writes non-empty info sets in one setValues call and removes paths whose infos became empty
	 * in one removeValues call; either call is skipped when it has nothing to do.
	 */
	private void persistResults(Map<String, ExternalAnalysisImportInfos> resultsByCodePath) throws StorageException {
		PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
		List<String> toDelete = new ArrayList<>();
		for (Map.Entry<String, ExternalAnalysisImportInfos> entry : resultsByCodePath.entrySet()) {
			String codePath = entry.getKey();
			ExternalAnalysisImportInfos importInfo = entry.getValue();
			if (importInfo.isEmpty()) {
				toDelete.add(codePath);
				continue;
			}
			newValues.add(codePath, importInfo);
		}
		if (!newValues.isEmpty()) {
			reportResultByCodePathIndex.setValues(newValues);
		}

		if (!toDelete.isEmpty()) {
			reportResultByCodePathIndex.removeValues(toDelete);
		}
	}

	/**
	 * Unlike the persister step, a missing status is created for the commit, so the PROCESSING
	 * step is always recorded, with the error if one is given.
	 */
	private void reportStatus(Throwable error) throws StorageException {
		ExternalAnalysisStatusInfo status = Optional.ofNullable(statusIndex.getStatus(getSchedulingCommit()))
				// Create a status in case none exists yet.
				.orElse(new ExternalAnalysisStatusInfo(getSchedulingCommit(), false, 0L));
		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator
				.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSING, error);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}
}
