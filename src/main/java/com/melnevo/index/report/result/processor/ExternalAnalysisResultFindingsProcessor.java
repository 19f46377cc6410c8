package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for findings result.
 */
public class ExternalAnalysisResultFindingsProcessor
		extends ExternalAnalysisResultProcessorBase<List<IndexFinding>, ExternalAnalysisResultFindings> {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/**
	 * Partition prefix for storing findings. To allow differentiating between external
	 * imports of findings from any connector and the real internal scan, the partition
	 * name is modified.
	 */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** Findings index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** Findings schema index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** Partition -> uniformPath -> findings */
	private final Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();

	/**
	 * Uniform path -> review findings the upload asks to delete. Filled by extract for every
	 * partition, but only read in persist when code review findings were uploaded in this batch.
	 */
	private final Map<String, ArrayList<IndexFinding>> explicitlyDeletedReviewFindings = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.FINDINGS;
	}

	@Override
	public Class<ExternalAnalysisResultFindings> getResultClass() {
		return ExternalAnalysisResultFindings.class;
	}

	/**
	 * Returns true, if the given commit is the special virtual commit containing all
	 * code review findings.
	 */
	public static boolean isReviewFindingCommit(String partition) {
		return partition.equals("code-review-findings");
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultFindings externalAnalysisResult) {
		// code review findings should always lead to the generation of an incremental report
		return isReviewFindingCommit(partition);
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultFindings analysisResult,
			CommitDescriptor commit, BasicTokenElementInfo element) {
		List<IndexFinding> findings = analysisResult.getData();
		List<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(findings,
				element.getFilterDeletions(), element.getText().length());

		// Skip the path only when there is nothing to add and nothing to delete; an upload that
		// only deletes review findings must still reach persist.
		if (filteredFindings.isEmpty() && analysisResult.getDeletedFindings().isEmpty()) {
			return false;
		}
		// Findings are stored under the "external:"-prefixed partition so they stay apart from the
		// internal analysis of the same partition.
		findingsWithPartition.computeIfAbsent(makeExternalFindingsPartition(partition), x -> new HashMap<>())
				.computeIfAbsent(uniformPath.toString(), x -> new ArrayList<>())
				.addAll(fixFinding(uniformPath.toString(), new ArrayList<>(filteredFindings), commit));
		// Keyed by path only, not by partition, so deletions from any partition in this batch are
		// matched against the existing review findings.
		this.explicitlyDeletedReviewFindings.computeIfAbsent(uniformPath.toString(), x -> new ArrayList<>())
				.addAll(analysisResult.getDeletedFindings());

		return true;
	}

	private static boolean containsEqualReviewFinding(List<IndexFinding> findings, IndexFinding referenceFinding) {
		return findings.stream().anyMatch(f -> areReviewFindingsEquals(f, referenceFinding));
	}

	/**
	 * Compares two review findings.
	 * 
	 * Returns if two findings are the same for a user. We compare the message and the
	 * location since Melnevo does not persist the file content, so we cannot match the
	 * raw offsets again. The locationString contains the line information we need for
	 * this.
	 */
	private static boolean areReviewFindingsEquals(DetachedFinding finding1, DetachedFinding finding2) {
		return finding1.getMessage().equals(finding2.getMessage()) && // equal messages
				finding1.getLocationString().equals(finding2.getLocationString()); // equal line numbers
	}

	/**
	 * Derives the partition we use for internal analysis results of this external
	 * analysis.
	 */
	public static String makeExternalFindingsPartition(String partition) {
		return EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
	}

	/**
	 * Adjusts finding location, sets the analysis timestamp and adds the Rule ID of Code
	 * Inspector findings.
	 */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings,
			CommitDescriptor commit) {
		for (IndexFinding finding : findings) {
			// The finding's own location may name another path than the one it was uploaded for;
			// the upload path wins.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				// create new finding location with corrected uniform path
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// make findings have the same timestamp as commit
			finding.setAnalysisTimestamp(commit.getTimestamp());
			// Runs after the location fix and is skipped for non-Code-Inspector type IDs, so only
			// those get a derived Rule ID.
			addCodeInspectorRuleId(finding);
		}

		return findings;
	}

	/**
	 * Creates a new finding location with a different uniform path.
	 */
	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = ((TextRegionLocation) location);
			return new TextRegionLocation(adjustedUniformPath, textRegionLocation.getRawStartOffset(),
					textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		}
		if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(), adjustedUniformPath);
		}
		return new ElementLocation(adjustedUniformPath);
	}

	/**
	 * Adds the Rule ID property to the finding, if the finding is a Code Inspector
	 * finding. The Rule ID is the type ID without the Code Inspector prefix, e.g.
	 * "Code Inspector/advanced warnings/unused using" becomes
	 * "advanced warnings/unused using".
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}
		// An existing Rule ID is kept, never overwritten by the stripped type ID.
		if (finding.getProperties().containsKey("Rule ID")) {
			// Some findings contain the rule ID directly, e.g. "DotNet.SA1118"
			return;
		}
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Only review findings get merged with what is already stored; findings of all other
		// partitions replace the stored ones as uploaded.
		Map<String, ArrayList<IndexFinding>> reviewFindings = findingsWithPartition
				.get(makeExternalFindingsPartition("code-review-findings"));
		if (!CollectionUtils.isNullOrEmpty(reviewFindings)) {
			appendExistingReviewFindings(reviewFindings);
		}

		// Findings whose check is unknown or disabled are dropped by the index and only reported,
		// e.g. 3 dropped of one type give one warning naming that type with count 3.
		CounterSet<String> droppedFindingTypes = findingsIndex.setFindings(findingsWithPartition,
				findingsSchemaIndex.getFindingsSchema());
		if (!droppedFindingTypes.isEmpty()) {
			for (String findingType : droppedFindingTypes.getKeys()) {
				String warningMessage = "Dropped " + droppedFindingTypes.getValue(findingType) + " findings of type '"
						+ findingType + "' as the corresponding check is unknown or disabled in the analysis profile";
				uploadStatusMessages.add(warningMessage);
				LOGGER.warn(warningMessage);
			}
		}
	}

	// adds the already stored review findings of the uploaded paths to the newly
	// uploaded review findings, so that they are stored again together with them
	private void appendExistingReviewFindings(Map<String, ArrayList<IndexFinding>> reviewFindings) throws
			StorageException {
		// Copied into a list so the paths line up by index with the findings returned for them.
		List<String> uniformPaths = new ArrayList<>(reviewFindings.keySet());

		List<ArrayList<IndexFinding>> existingFindings = findingsIndex
				.getFindings(makeExternalFindingsPartition("code-review-findings"), uniformPaths);

		// A path without stored findings yields null, which is treated as an empty list.
		CollectionUtils.forEach(uniformPaths, existingFindings, (uniformPath, existingFindingsForPath) -> {
			appendExistingReviewFindingsForPath(reviewFindings, uniformPath,
					Optional.ofNullable(existingFindingsForPath).orElseGet(ArrayList::new));
		});
	}

	private void appendExistingReviewFindingsForPath(Map<String, ArrayList<IndexFinding>> reviewFindings,
			String uniformPath, ArrayList<IndexFinding> existingFindingsForPath) {
		// filter previously uploaded findings if they were uploaded to be deleted
		List<IndexFinding> deletedFindings = explicitlyDeletedReviewFindings.get(uniformPath);
		// Deleted findings are matched by message and location string, not by identity, since
		// offsets cannot be matched again.
		existingFindingsForPath.removeIf(existingFinding -> containsEqualReviewFinding(deletedFindings, existingFinding));

		ArrayList<IndexFinding> newFindings = reviewFindings.get(uniformPath);

		// set the correct rule ids on previously uploaded files if we delete findings from
		// a review comment in the middle or at the beginning to prevent incorrect gaps or
		// duplicate rule ids
		if (!deletedFindings.isEmpty()) {
			// Renumbers the remaining stored findings 0..n-1 so deleting one in the middle leaves
			// no gap, e.g. [0,1,2] minus 1 becomes [0,1].
			for (int i = 0; i < existingFindingsForPath.size(); i++) {
				// since we already filter the deleted findings from the list of
				// previously uploaded files, we don't need such complicated logic here.
				// we can simply add a new review finding to the end of the list and
				// re-generate rule ids based on this pessimistic view
				setReviewFindingRuleIdProperty(existingFindingsForPath.get(i), i);
			}
		}

		if (!newFindings.isEmpty()) {
			int nextReviewCommentNumber = existingFindingsForPath.size();
			for (IndexFinding newFinding : newFindings) {
				// New findings of this upload are numbered on from the count of remaining
				// stored findings; e.g. 2 stored plus 1 new gives "review-comment-2".
				setReviewFindingRuleIdProperty(newFinding, nextReviewCommentNumber++);
			}
		}
		// The stored findings are appended to the new list in place, so persist writes old and new
		// together for this path.
		newFindings.addAll(existingFindingsForPath);
	}

	private static void setReviewFindingRuleIdProperty(IndexFinding reviewFinding, int reviewCommentNumber) {
		// we only care that it is unique, not that it is the same as it was before
		reviewFinding.setProperty("Rule ID", "review-comment-" + reviewCommentNumber);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		List<PartitionAndPath> externalFindingsPartitionAndPath = CollectionUtils.map(deletedPartitionAndPaths,
				ExternalAnalysisResultFindingsProcessor::makeExternalFindingsPartitionAndPath);
		findingsIndex.removeFindings(externalFindingsPartitionAndPath);
	}

	private static @NonNull PartitionAndPath makeExternalFindingsPartitionAndPath(PartitionAndPath partitionAndPath) {
		return new PartitionAndPath(makeExternalFindingsPartition(partitionAndPath.getPartition()),
				partitionAndPath.getUniformPath());
	}

	@Override
	public void reset() {
		findingsWithPartition.clear();
		// Both maps are per batch; clearing only one would leak deletions or findings into the
		// next batch.
		explicitlyDeletedReviewFindings.clear();
	}
}
