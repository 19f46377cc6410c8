package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ProjectCreator.ProjectTriggers;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

import com.melnevo.index.IndexServerStart;

/** Tests the configurations {@link AnalysisContributor} registers, through the project the start loads. */
class AnalysisContributorTest {

	/** The test triggers are created once, by the test support configuration. */
	@Test
	void testTriggersAreCreatedOnce() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		ProjectInfo project = start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("example"))
				.get();
		List<String> names = start.getIndexLayer().openProjectStorageSystem(project)
				.openProjectIndex(MetaIndex.class, null).getValue(ProjectTriggers.class).getTriggers().stream()
				.map(AnalysisTrigger::getName).filter(name -> name.startsWith("Test")).collect(Collectors.toList());
		assertEquals(List.of("TestCaseExtractionSynchronizer", "TestMetricsAndContentSynchronizer",
				"TestExecutionMerger", "TestImpactSynchronizer", "TestsMerger", "TestGapSynchronizer"), names);
	}
}
