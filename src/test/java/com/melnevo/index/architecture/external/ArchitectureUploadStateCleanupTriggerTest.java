/*
 * Seeds a project's commit index and architecture upload states directly, runs the project, and
 * checks that only states later than the analysed head remain.
 */
package com.melnevo.index.architecture.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Runs the example project through the start, whose architecture analysis cleans up after each revision. */
class ArchitectureUploadStateCleanupTriggerTest {

	/** After the head's triggers, the post-revision trigger drops the upload states up to the head. */
	@Test
	void dropsUploadStatesOfAnalyzedRevision() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer()
				.openProjectStorageSystem(new PublicProjectId("example"));
		// Main is made the default branch, and its only commit, at timestamp 1000, is the head the
		// run analyses.
		CommitDescriptorIndex commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		commits.insertCommit(new ParentedCommitDescriptor(new CommitDescriptor("main", 1000), List.of()));
		ArchitectureUploadAnalysisStateIndex states = storageSystem
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		// The state of a is at the head's timestamp 1000, while the state of b, at 3000, lies
		// after the head.
		states.setValue("arch/a.architecture", new CommitDescriptor("main", 1000),
				ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD);
		states.setValue("arch/b.architecture", new CommitDescriptor("main", 3000),
				ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD);

		start.runProjects();

		// Only b's entry is left, in the form branch, path and timestamp joined by "#-#", so the
		// entry at the head's timestamp was dropped.
		assertEquals(List.of("main#-#arch/b.architecture#-#3000"),
				states.getAllEntriesForBranch("main").extractFirstList());
	}
}
