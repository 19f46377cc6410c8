package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Removes the architecture findings of deleted files. The architecture analysis stores the findings of an
 * architecture in the findings partition named like the architecture's path, and only rewrites the files it still
 * knows, so the findings of a deleted file would stay behind until this step drops them from every architecture
 * partition.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureFindingsCleaner extends AnalysisStepBase {

	/** The known architectures; their paths are the findings partitions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureReferenceIndex architectureReferenceIndex;

	/** The findings of all architectures. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The delta of the project's content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Drops the findings of the deleted files in all architecture partitions. */
	@Override
	public void execute() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		// With no deleted file there is nothing to drop, and the architecture keys are not read.
		if (deletedPaths.isEmpty()) {
			return;
		}

		List<PartitionAndPath> toRemove = new ArrayList<>();
		// One removal per architecture and deleted path, e.g. 2 architectures and 3 deleted files
		// give 6 entries. A file matched by no architecture is still listed.
		for (String architecture : architectureReferenceIndex.getAllKeys()) {
			for (String deletedPath : deletedPaths) {
				toRemove.add(new PartitionAndPath(architecture, deletedPath));
			}
		}
		// The list is empty only when no architecture is known; in that case the findings index is
		// not touched.
		if (!toRemove.isEmpty()) {
			findingsIndex.removeFindings(toRemove);
		}
	}
}
