/*
 * Runs the FindingsTracker trigger of the example project over two commits on main, 1000 and its
 * child 2000. For each commit, storeCommit first writes the history entry, content and findings of
 * src/A.java, then the trigger runs for that commit; this order matters because the second run
 * reads the tracked findings the first run wrote at 1000. The result at 2000 is compared with the
 * one at 1000 to check that a surviving finding keeps its id and a new one gets another.
 */
package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import eu.cqse.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the findings tracking of the example project as the engine runs it, commit after commit. */
class FindingsTrackingOfCommitsTest {

	/** A finding of the first commit keeps its id in the second, the finding the second adds gets a new one. */
	@Test
	void tracksFindingsOfTwoCommits() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.tryResolveProject(new PublicProjectId("example")).get().getInternalId();
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		CommitDescriptor first = new CommitDescriptor("main", 1000);
		CommitDescriptor second = new CommitDescriptor("main", 2000);
		CommitDescriptorIndex commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		commits.insertCommit(new ParentedCommitDescriptor(first, List.of()));
		commits.insertCommit(new ParentedCommitDescriptor(second, first));
		IndexFinding longMethod = new IndexFinding("Long Methods", "Structure", "Method `run` is too long",
				new TextRegionLocation("src/A.java", 0, 90, 1, 9));
		IndexFinding shortName = new IndexFinding("Bad Names", "Naming", "Name `a` is too short",
				new TextRegionLocation("src/A.java", 20, 30, 3, 3));

		StepRunner runner = new StepRunner(start.getIndexLayer(), name -> new ReentrantLock(),
				new InstanceConfiguration());
		// get() fails the test if the example profile configures no FindingsTracker trigger.
		AnalysisTrigger tracker = runner.getTriggers(projectId).stream()
				.filter(trigger -> trigger.getBlockName().equals(FindingsTracker.class.getName())).findFirst().get();
		storeCommit(storageSystem, first, ERepositoryChangeType.ADD, "class A {\n  void run() {\n    int b = 1;\n  }\n}\n",
				longMethod);
		// The commit is taken back from the index so the descriptor carries the parent link
		// inserted above.
		runner.runTrigger(projectId, tracker, commits.getCommit(first));
		storeCommit(storageSystem, second, ERepositoryChangeType.EDIT, "class A {\n  void run() {\n    int a = 1;\n  }\n}\n",
				longMethod, shortName);
		runner.runTrigger(projectId, tracker, commits.getCommit(second));

		// Read at 2000, the list holds the carried finding first and the newly added one second,
		// as the following assertions rely on.
		List<TrackedFinding> tracked = storageSystem.openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp("main", 2000)).getValue("src/A.java");
		assertEquals(2, tracked.size());
		assertEquals(first, tracked.get(0).getBirthCommit());
		// The id of the first tracked finding at 1000 must equal the id of the carried finding at
		// 2000.
		assertEquals(storageSystem.openProjectIndex(TrackedFindingsIndex.class, HistoryAccessOption.readTimestamp("main",
				1000)).getValue("src/A.java").get(0).getId(), tracked.get(0).getId());
		assertEquals(second, tracked.get(1).getBirthCommit());
		// The added finding must get its own id rather than reuse the surviving one.
		assertNotEquals(tracked.get(0).getId(), tracked.get(1).getId());
	}

	/**
	 * Stores the change of src/A.java, its content and its findings at the commit on main, as the repository and
	 * analysis steps store them.
	 */
	private static void storeCommit(SchemaAwareStorageSystem storageSystem, CommitDescriptor commit,
			ERepositoryChangeType change, String content, IndexFinding... findings) throws Exception {
		// Opened without a history option; each call sets the entry for src/A.java to this
		// commit's change type and commit.
		storageSystem.openProjectIndex(ElementHistoryIndex.class, null).setValue("src/A.java",
				new ElementHistoryEntry(change, commit));
		// Content and findings are written at the commit's own timestamp on main, where the
		// tracker run for that commit reads them.
		HistoryAccessOption atCommit = HistoryAccessOption.readHeadWriteTimestamp("main", commit.getTimestamp());
		// The content index is opened under the name content, passed as the second argument.
		storageSystem.openProjectIndex(TokenElementIndex.class, "content", atCommit).setValue("src/A.java",
				TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, content));
		storageSystem.openProjectIndex(FindingsIndex.class, atCommit).setFindings("", "src/A.java",
				new ArrayList<>(List.of(findings)), null);
	}
}
