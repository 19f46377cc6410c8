/*
 * Holds two checks of analysis configuration. The first loads the example profile and project,
 * reads the ProjectTriggers from the project's meta index, keeps the trigger names that start with
 * "Test" and compares them with a fixed list. The second sets the C# asserts flag on a
 * DataflowAnalysisConfiguration, lets it add its parameters to a TriggerBuilder and looks for one
 * rewrite rule in the built "transformation" parameter.
 */
package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ProjectCreator.ProjectTriggers;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;

/** Tests the configurations {@link AnalysisContributor} registers, through the project the start loads. */
class AnalysisContributorTest {

	/** The test triggers are created once, by the test support configuration. */
	@Test
	void testTriggersAreCreatedOnce() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		// get fails if the project with the id "example" was not created by the load above.
		ProjectInfo project = start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("example"))
				.get();
		List<String> names = start.getIndexLayer().openProjectStorageSystem(project)
				.openProjectIndex(MetaIndex.class, null).getValue(ProjectTriggers.class).getTriggers().stream()
				.map(AnalysisTrigger::getName).filter(name -> name.startsWith("Test")).collect(Collectors.toList());
		// List equality checks both order and count, so a test trigger created twice would show up
		// as an extra name.
		assertEquals(List.of("TestCaseExtractionSynchronizer", "TestMetricsAndContentSynchronizer",
				"TestExecutionMerger", "TestImpactSynchronizer", "TestsMerger", "TestGapSynchronizer"), names);
	}

	/** With the C# asserts option the dataflow analysis rewrites C# asserts, e.g. Assert.IsNotNull, for C#. */
	@Test
	void csAssertsAreTransformedForCs() {
		DataflowAnalysisConfiguration configuration = new DataflowAnalysisConfiguration();
		configuration.usingCSAsserts = true;
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class);
		configuration.addTransformationParameters(triggerBuilder);
		// The parameter is checked with contains, so other rules in the same string don't affect
		// the result.
		assertTrue(triggerBuilder.build("Dataflow").getParameters().get("transformation")
				.contains("CS#Assert.IsNotNull($a)#if ($a == null) {return;}"));
	}
}
