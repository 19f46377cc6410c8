/*
 * Loads the example analysis profile and project, records two commits on main (1000, then 2000
 * with 1000 as parent), and seeds two indexes by hand: MethodLastTestedIndex at 1000 with
 * last-tested time 900 for a method region of A.java, and MethodInfoIndex at 2000 with B.java
 * methods whose predecessor is that region at the first commit. A StepRunner then runs the
 * TestGapSynchronizer trigger, and MethodLastTestedIndex is read back at 2000 for B.java. Both
 * tests repeat this setup and differ only in which B.java methods point at the predecessor.
 */
package com.melnevo.index.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Runs the test gap step of the example project as the engine runs it. */
class TestGapSynchronizerTest {

	/**
	 * A method moved from A.java into B.java keeps the last-tested time of its predecessor in the parent commit; looking
	 * up B.java's untested method in the parent's index adds B.java to the string table.
	 */
	@Test
	void carriesLastTestedTimeOfMovedMethod() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// Relative paths, so the tests must run with the directory holding examples as the working
		// directory.
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		// get() throws if the example project is not found, failing the test before any index is
		// touched.
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.tryResolveProject(new PublicProjectId("example")).get().getInternalId();
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		CommitDescriptorIndex commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		CommitDescriptor first = new CommitDescriptor("main", 1000);
		CommitDescriptor second = new CommitDescriptor("main", 2000);
		commits.insertCommit(new ParentedCommitDescriptor(first, List.of()));
		// Second is parented on first, which is how a lookup from commit 2000 reaches the
		// last-tested entry written at 1000.
		commits.insertCommit(new ParentedCommitDescriptor(second, first));

		OffsetBasedRegion oldRegion = new OffsetBasedRegion(10, 50);
		// The regions differ (A.java 10-50, B.java 0-40), so the 900 can only reach B.java through
		// the predecessor key, not by matching region or path.
		OffsetBasedRegion movedRegion = new OffsetBasedRegion(0, 40);
		// readHeadWriteTimestamp writes the entry at commit 1000 on main, the commit the
		// predecessor key below names.
		storageSystem.openProjectIndex(MethodLastTestedIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main",
				1000)).setLastTestedTimestamps(PairList.from(new MethodLastTestedIndex.AccessKey("unit", "A.java",
						oldRegion), 900L), 0);
		MethodInfoIndex methodInfos = storageSystem.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 2000));
		// The predecessor pair is (first, key of A.java at oldRegion), the exact entry seeded with
		// 900 above.
		methodInfos.setMethodInfo("B.java", movedRegion, new MethodInfo("moved", 1000, 2000, "", second,
				PairList.from(first, MethodInfoIndex.makeKeyFromPathAndRegion("A.java", oldRegion)), Set.of()));
		// This method has no predecessor and no last-tested entry, so it adds nothing to the
		// result; hence the expected size of 1.
		methodInfos.setMethodInfo("B.java", new OffsetBasedRegion(50, 90), new MethodInfo("kept", 1000, 1000, "", first,
				new PairList<>(), Set.of()));

		// The lock factory hands out a new lock on each call, so no two lock requests ever block
		// each other in this test.
		StepRunner runner = new StepRunner(start.getIndexLayer(), name -> new ReentrantLock(),
				new InstanceConfiguration());
		// get() fails the test if the example profile configures no TestGapSynchronizer trigger.
		AnalysisTrigger testGap = runner.getTriggers(projectId).stream()
				.filter(trigger -> trigger.getBlockName().equals(TestGapSynchronizer.class.getName())).findFirst().get();
		assertTrue(runner.runTrigger(projectId, testGap));

		// Reads at timestamp 2000 for partition unit and the exact path B.java, with an empty map
		// as the last argument.
		List<AssociatedMethodTimestamp> timestamps = storageSystem.openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp("main", 2000)).getTestInfosForPartitionsAndExactPath(List.of("unit"),
						"B.java", Map.of());
		assertEquals(1, timestamps.size());
		assertEquals(900, timestamps.get(0).getTimestamp());
	}

	/** A method of A.java split into two methods of B.java: both keep the last-tested time of their predecessor. */
	@Test
	void carriesLastTestedTimeToAllMethodsOfSplitMethod() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.tryResolveProject(new PublicProjectId("example")).get().getInternalId();
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		CommitDescriptorIndex commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		CommitDescriptor first = new CommitDescriptor("main", 1000);
		CommitDescriptor second = new CommitDescriptor("main", 2000);
		commits.insertCommit(new ParentedCommitDescriptor(first, List.of()));
		commits.insertCommit(new ParentedCommitDescriptor(second, first));

		OffsetBasedRegion oldRegion = new OffsetBasedRegion(10, 50);
		storageSystem.openProjectIndex(MethodLastTestedIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main",
				1000)).setLastTestedTimestamps(PairList.from(new MethodLastTestedIndex.AccessKey("unit", "A.java",
						oldRegion), 900L), 0);
		MethodInfoIndex methodInfos = storageSystem.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 2000));
		// Both regions (0-40 named part0, 50-90 named part50) name the same predecessor, so each
		// should inherit its 900.
		for (OffsetBasedRegion region : List.of(new OffsetBasedRegion(0, 40), new OffsetBasedRegion(50, 90))) {
			methodInfos.setMethodInfo("B.java", region, new MethodInfo("part" + region.getStart(), 1000, 2000, "",
					second, PairList.from(first, MethodInfoIndex.makeKeyFromPathAndRegion("A.java", oldRegion)),
					Set.of()));
		}

		StepRunner runner = new StepRunner(start.getIndexLayer(), name -> new ReentrantLock(),
				new InstanceConfiguration());
		AnalysisTrigger testGap = runner.getTriggers(projectId).stream()
				.filter(trigger -> trigger.getBlockName().equals(TestGapSynchronizer.class.getName())).findFirst().get();
		assertTrue(runner.runTrigger(projectId, testGap));

		List<AssociatedMethodTimestamp> timestamps = storageSystem.openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp("main", 2000)).getTestInfosForPartitionsAndExactPath(List.of("unit"),
						"B.java", Map.of());
		// Two entries, one per split part, each carrying the predecessor's 900.
		assertEquals(2, timestamps.size());
		assertTrue(timestamps.stream().allMatch(timestamp -> timestamp.getTimestamp() == 900));
	}
}
