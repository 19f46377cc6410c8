package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes reference architectures (architecture files in the repository)
 * and the knowledge thereof,
 * i.e. both in the {@link ArchitectureReferenceIndex} and the
 * {@link FindingsIndex}, with changes / new versions
 * in the content delta.
 */
public class ArchitectureReferenceContentSynchronizer extends AnalysisStepBase {

	/** The architecture reference index we use. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex architectureIndex;

	/** The assessment index we use. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index we use. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/**
	 * The content index's delta, containing changes in the content we are
	 * reacting to
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Only keys that denote architecture files are handled; other content changes are ignored.
		List<String> deletedArchitectures = filterKeys(contentDelta.getDeletedKeysAsStrings());
		if (!deletedArchitectures.isEmpty()) {
			// Findings are removed both under the architecture paths and in the orphan group, then
			// the assessment and reference entries, so no stale state of a deleted architecture
			// remains.
			findingsIndex.removeFindings(deletedArchitectures);
			findingsIndex.removeFindings("architecture-orphans", deletedArchitectures);
			assessmentIndex.removeValues(deletedArchitectures);
			architectureIndex.removeValues(deletedArchitectures);
		}

		PairList<String, Long> values = new PairList<>();
		for (String key : filterKeys(contentDelta.getAddedOrChangedKeysAsStrings())) {
			// Each added or changed architecture is stamped with the scheduling commit's
			// timestamp, so all in one run share the same value.
			values.add(key, getSchedulingCommit().getTimestamp());
		}
		// The write is skipped when nothing was added or changed, avoiding an empty update.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}
	}

	private static List<String> filterKeys(List<String> keys) {
		return CollectionUtils.filter(keys, ArchitectureDefinition::isArchitectureFile);
	}

}
