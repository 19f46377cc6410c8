/*
 * Keeps the architecture indexes in step with changes to the project's textual content, as a step
 * that merges its input deltas. Deleted architecture files have their findings, orphan findings,
 * assessment entries and reference entries removed. Added or changed architecture files are then
 * written to the reference index with the scheduling commit's timestamp. Both passes consider only
 * paths that ArchitectureDefinition recognises as architecture files.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes updates in the architecture textual content to the
 * {@link ArchitectureReferenceIndex}
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureReferenceContentSynchronizer extends AnalysisStepBase {

	/** The architecture references */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex architectureIndex;

	/** The assessed architecture files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** Findings for all architecture files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The delta of the whole project */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	public void execute() throws StorageException {
		// Deletions are handled before additions, so a path reported as both deleted and changed
		// ends up re-added to the reference index.
		List<String> deletedArchitectures = filterKeys(contentDelta.getDeletedKeysAsStrings());
		if (!deletedArchitectures.isEmpty()) {
			findingsIndex.removeFindings(deletedArchitectures);
			// Findings in the architecture-orphans group are keyed by the same paths and are
			// cleared as well.
			findingsIndex.removeFindings("architecture-orphans",
					deletedArchitectures);
			assessmentIndex.removeValues(deletedArchitectures);
			architectureIndex.removeValues(deletedArchitectures);
		}

		PairList<String, Long> values = new PairList<>();
		for (String key : filterKeys(contentDelta.getAddedOrChangedKeysAsStrings())) {
			// Every added or changed architecture path gets the same value, the timestamp of the
			// commit that scheduled this step.
			values.add(key, getSchedulingCommit().getTimestamp());
		}
		// Skips the write when no architecture file was added or changed.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}
	}

	/** Filter given paths to only those that point to architecture files */
	private static List<String> filterKeys(List<String> keys) {
		// Keeps the input order and drops every path that is not an architecture file; an empty
		// input gives an empty list.
		return CollectionUtils.filter(keys, ArchitectureDefinition::isArchitectureFile);
	}
}
