package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Traces the findings in code generated from Simulink models back to the blocks the code was generated from (see
 * {@link SimulinkTraceLinkUtils}): each finding whose first line belongs to a block of a known model gets a copy
 * located on that block. The copies are kept in a partition of their own per source partition, under the path of the
 * generated file, so that they are replaced whenever the file's findings change.
 */
public class SimulinkGeneratedCodeFindingsSynchronizer extends AnalysisStepBase {

	/** The prefix of the partitions of the traced findings. */
	private static final String PARTITION_PREFIX = "simulink-generated-code:";

	/** The changed findings. */
	@DeltaSource(FindingsIndex.class)
	private KeyDelta findingsDelta;

	/** The findings (input and output). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The abbreviations of the Simulink systems. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TracelinkAbbreviationIndex abbreviationIndex;

	/** The blocks of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex modelInfoIndex;

	@Override
	public void execute() throws StorageException {
		// All keys are read, deleted ones included, so a file whose findings vanished still
		// reaches the removal below.
		for (PartitionAndPath partitionAndPath : PartitionIndexBase
				.getPartitionAndPaths(findingsDelta.getAllKeysAsStrings())) {
			// Keys of the traced partitions are this step's own output. Without the skip, copies
			// would be traced again under a doubled prefix.
			if (partitionAndPath.getPartition().startsWith(PARTITION_PREFIX)) {
				continue;
			}
			// Each source partition has its own traced partition; e.g. "unit" maps to
			// "simulink-generated-code:unit".
			String partition = PARTITION_PREFIX + partitionAndPath.getPartition();
			ArrayList<IndexFinding> tracedFindings = traceFindings(partitionAndPath);
			// An empty result removes the file's earlier copies, so findings that are gone do not
			// stay on the blocks.
			if (tracedFindings.isEmpty()) {
				findingsIndex.removeFindings(partition, List.of(partitionAndPath.getUniformPath()));
			} else {
				findingsIndex.setFindings(partition, partitionAndPath.getUniformPath(), tracedFindings, null);
			}
		}
	}

	/** Returns the copies of the findings of the file in the partition on the traced blocks. */
	private ArrayList<IndexFinding> traceFindings(PartitionAndPath partitionAndPath) throws StorageException {
		ArrayList<IndexFinding> tracedFindings = new ArrayList<>();
		String uniformPath = partitionAndPath.getUniformPath();
		// One path is requested, so get(0) is this file's entry. It may be null, which is checked
		// below.
		ArrayList<IndexFinding> findings = findingsIndex
				.getFindings(partitionAndPath.getPartition(), List.of(uniformPath)).get(0);
		TokenElementInfo element = contentIndex.getValue(uniformPath);
		// Without findings or content there is nothing to trace. The empty result makes execute
		// remove the earlier copies.
		if (findings == null || element == null) {
			return tracedFindings;
		}
		// The abbreviations come from all files in the same folder, so a link may use one defined
		// in a sibling file.
		SortedMap<Integer, String> blocksByLine = SimulinkTraceLinkUtils.getTracedBlocksByLine(element.getText(),
				abbreviationIndex.getAbbreviationsForFile(uniformPath));
		for (IndexFinding finding : findings) {
			// Only a text region has a start line to look up a block. Other locations are not
			// traced.
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			// Only the first line decides the block, so a finding spanning several blocks is
			// copied to the first one alone.
			String block = blocksByLine.get(((TextRegionLocation) finding.getLocation()).getRawStartLine());
			if (block == null) {
				continue;
			}
			List<String> modelPaths = modelInfoIndex.getUniformPathsForBlockId(block);
			// A block id defined by no model or by several models cannot be placed, so the finding
			// is not copied.
			if (modelPaths.size() != 1) {
				continue;
			}
			tracedFindings.add(new IndexFinding(finding.getGroupName(), finding.getCategoryName(), finding.getMessage(),
					new QualifiedNameLocation(block, modelPaths.get(0))));
		}
		return tracedFindings;
	}
}
