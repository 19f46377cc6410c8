package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index used to store the assessment state of architectures. Artifact-based:
 * Each branch contains the assessment info as it was when the branch was
 * converged.
 */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndex<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor */
	public ArchitectureAssessmentIndex(IStore store) {
		// Branching and compression come from the annotation above; this class only supplies the
		// store to the base class.
		super(store);
	}
}
