package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Tests {@link IntegrateImportedAnalysisResultsTrigger} run by the step runner on an upload session (as the host's
 * upload service leaves it) of the file-system example project.
 */
class IntegrateImportedAnalysisResultsTriggerTest {

	/**
	 * JUnit creates this directory for each test; it holds the backup archive.
	 */
	@TempDir
	File tempDir;

	/** A JUnit report with a passed and a failed test. */
	private static final String JUNIT = "<testsuite name=\"com.example.GreeterTest\" tests=\"2\" failures=\"1\">"
			+ "<testcase name=\"greetsByName\" classname=\"com.example.GreeterTest\" time=\"0.02\"/>"
			+ "<testcase name=\"greetsNobody\" classname=\"com.example.GreeterTest\" time=\"0.03\">"
			+ "<failure message=\"expected Hello!\">AssertionError</failure></testcase></testsuite>";

	/** A JaCoCo report covering lines 7 and 10 of the example's Greeter and missing line 8. */
	private static final String JACOCO = "<report name=\"example\"><package name=\"com/example\">"
			+ "<class name=\"com/example/Greeter\" sourcefilename=\"Greeter.java\"/>"
			+ "<sourcefile name=\"Greeter.java\"><line nr=\"7\" mi=\"0\" ci=\"3\" mb=\"0\" cb=\"2\"/>"
			+ "<line nr=\"8\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/><line nr=\"10\" mi=\"0\" ci=\"5\" mb=\"0\" cb=\"0\"/>"
			+ "</sourcefile></package></report>";

	/**
	 * A backup (as a user restores one) of custom findings of the generic findings report's type "friendly", its group
	 * "Friendliness", and the Java profile that enables this group.
	 */
	private static final String[] CUSTOM_FINDINGS_BACKUP = { "Melnevo-Version",
			EStorageSystemVersion.CURRENT_VERSION.name(), "custom-external-findings/custom-finding-descriptions.json",
			"[{\"typeId\": \"friendly\", \"name\": \"Friendly\"}]", "custom-external-findings/custom-finding-groups.json",
			"[{\"groupName\": \"Friendliness\", \"mapping\": [\"friendly\"]}]",
			"__analysis_profiles/Example Java.tsanalysisprofile", "{\"version\": \"ANALYSIS_PROFILE_VERSION_96\", "
					+ "\"content\": {\"name\": \"Example Java\", \"languages\": [\"JAVA\"], \"tools\": [\"MELNEVO\", "
					+ "\"CUSTOM\"], \"options\": {}, \"qualityIndicators\": [{\"name\": \"Correctness\", \"options\": {}, "
					+ "\"groups\": [{\"name\": \"Friendliness\", \"options\": {\"Friendly\": \"RED\"}}]}]}}" };

	/** A generic findings report with a finding on line 7 of the example's Greeter. */
	private static final String FINDINGS = "[{\"path\": \"src/com/example/Greeter.java\", \"findings\": [{"
			+ "\"findingTypeId\": \"friendly\", \"message\": \"Too friendly\", \"startLine\": 7}]}]";

	/**
	 * A committed session of a later time, scheduled by the delayed upload integration, ends in a node of the upload
	 * commit tree that the change retriever hands out; the persister runs at its commit, so the coverage, the test
	 * executions and the findings are stored at the upload's commit: the generic finding of the custom type that the
	 * restored profile enables, with its message, line and the profile's assessment.
	 */
	@Test
	void persistsCommittedSessionAtUploadCommit() throws Exception {
		// The backup is written as a zip archive so that it can be loaded like a profile file.
		File backup = new File(tempDir, "custom-findings.zip");
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(backup))) {
			// The array holds pairs: an even index is an entry name, and the next index is that
			// entry's content.
			for (int i = 0; i < CUSTOM_FINDINGS_BACKUP.length; i += 2) {
				out.putArchiveEntry(new ZipArchiveEntry(CUSTOM_FINDINGS_BACKUP[i]));
				out.write(CUSTOM_FINDINGS_BACKUP[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeArchiveEntry();
			}
		}
		IndexServerStart start = new IndexServerStart();
		// The backup takes the place of a profile; it brings the Java profile that enables the
		// custom group.
		InternalProjectId projectId = runFileSystemExample(start, backup);
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openRawProjectStorageSystem(projectId);
		// One minute (60,000 ms) after head on the same branch, so the upload lands on a later
		// commit.
		CommitDescriptor upload = new CommitDescriptor(head.getBranchName(), head.getTimestamp() + 60_000);
		// The generic findings report is added on top of the JUnit and JaCoCo reports that every
		// session gets.
		commitSession(storageSystem, upload, new ExternalAnalysisImportInfoReport.Builder("",
				EReportFormat.GENERIC_FINDINGS).addReport("findings.json", FINDINGS).build());
		// The delayed upload trigger runs here, not the integration trigger; the integration then
		// has to happen on its own.
		start.getStepRunner().runJob(new JobDescriptor(projectId, null, DelayedExternalUploadIntegrationTrigger.class,
				upload, "Delayed upload schedule"));

		// Reads at the upload's timestamp, which is where the persister wrote.
		HistoryAccessOption atUpload = HistoryAccessOption.readTimestamp(upload.getBranchName(), upload.getTimestamp());
		// "unit-tests" is the partition the session was created with.
		PartitionAndPath greeter = new PartitionAndPath("unit-tests", "src/com/example/Greeter.java");
		assertEquals(Set.of(7, 10), storageSystem.openProjectIndex(LineCoverageIndex.class, atUpload)
				.getCoverageInfos(List.of(greeter)).get(greeter).getFullyCoveredLines());
		// Results follow the order of the requested paths: greetsByName passed, greetsNobody
		// failed.
		assertEquals(List.of(ETestExecutionResult.PASSED, ETestExecutionResult.FAILURE), storageSystem
				.openProjectIndex(TestExecutionIndex.class, atUpload).getTestExecutionsForPartitionAndPaths(List.of(
						new PartitionAndPath("unit-tests", "-test-/com/example/GreeterTest/greetsByName"),
						new PartitionAndPath("unit-tests", "-test-/com/example/GreeterTest/greetsNobody")))
				.stream().map(execution -> execution.getTestExecution().getResult()).toList());
		List<IndexFinding> findings = storageSystem.openProjectIndex(FindingsIndex.class, atUpload)
				.getFindings("external:unit-tests", List.of(greeter.getUniformPath())).get(0);
		// The report's type "friendly" is stored with a "Custom/" prefix.
		assertEquals(List.of("Custom/friendly"), findings.stream().map(IndexFinding::getTypeId).toList());
		assertEquals("Too friendly", findings.get(0).getMessage());
		assertEquals("src/com/example/Greeter.java:7-7", findings.get(0).getLocation().toLocationString());
		// The report has no assessment; RED comes from the profile's "Friendly": "RED" option.
		assertEquals(ETrafficLightColor.RED, findings.get(0).getAssessment());
	}

	/** The reports of one session end up as test executions and as the line coverage of the covered file. */
	@Test
	void integratesTestExecutionsAndLineCoverage() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// The plain profile is enough here because no custom findings are uploaded.
		InternalProjectId projectId = runFileSystemExample(start, new File("examples/example.tsanalysisprofile"));
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openRawProjectStorageSystem(projectId);
		// This session is at head itself, not at a later commit.
		commitSession(storageSystem, head);
		start.getStepRunner().runJob(new JobDescriptor(projectId, null, IntegrateImportedAnalysisResultsTrigger.class,
				head, "External upload"));

		ExternalAnalysisResultIndex resultIndex = storageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readHead(head.getBranchName()));
		List<String> paths = List.of("-test-/com/example/GreeterTest/greetsByName",
				"-test-/com/example/GreeterTest/greetsNobody", "src/com/example/Greeter.java");
		// A test path is "-test-/" plus the classname with dots as slashes, then the test name,
		// e.g. com.example.GreeterTest and greetsByName give
		// -test-/com/example/GreeterTest/greetsByName.
		assertEquals(paths, resultIndex.getAllElementPaths("unit-tests"));
		// Results come in the order of the paths, so indexes 0 to 2 are the two tests and then
		// Greeter.
		List<ExternalAnalysisResults> results = resultIndex.getAnalysisResults("unit-tests", paths);
		TestExecution passed = results.get(0).getByType(ExternalAnalysisResultTestExecution.class).get(0).getData();
		TestExecution failed = results.get(1).getByType(ExternalAnalysisResultTestExecution.class).get(0).getData();
		assertEquals(ETestExecutionResult.PASSED, passed.getResult());
		assertEquals(ETestExecutionResult.FAILURE, failed.getResult());
		// The JaCoCo class com/example/Greeter reaches this file through the type index entry that
		// runFileSystemExample writes.
		LineCoverageInfo coverage = results.get(2).getByType(ExternalAnalysisResultLineCoverage.class).get(0)
				.getData();
		assertEquals(Set.of(7, 10), coverage.getFullyCoveredLines());
		assertEquals(Set.of(8), coverage.getUncoveredLines());
	}

	/**
	 * Loads the profile (or backup) and the file-system example project and runs it; gives its Greeter the type that
	 * the engine's type analysis (which the stand-in lacks) finds for JaCoCo. Returns the project's id.
	 */
	private static InternalProjectId runFileSystemExample(IndexServerStart start, File profile) throws Exception {
		start.load(profile);
		start.load(new File("examples/file-system.tsproject"));
		// Running the project gives it the head commit that later steps read.
		start.runProjects();
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.resolveProject(new PublicProjectId("file-system-example")).getInternalId();
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		// Writes at head's timestamp, mapping the Greeter file to com.example.Greeter so that
		// JaCoCo's class can be resolved to this file.
		start.getIndexLayer().openRawProjectStorageSystem(projectId).openProjectIndex(TypeIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(head.getBranchName(), head.getTimestamp()))
				.setValue("src/com/example/Greeter.java", new ArrayList<>(List.of("com.example.Greeter")));
		return projectId;
	}

	/** Stores a committed session (as the host's upload service leaves it) at the commit: JUnit, JaCoCo and more. */
	private static void commitSession(SchemaAwareStorageSystem storageSystem, CommitDescriptor commit,
			ExternalAnalysisImportInfos... moreReports) throws Exception {
		ExternalAnalysisImportSessionIndex sessionIndex = storageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(commit, "tester", "Tests",
				"unit-tests", false);
		List<ExternalAnalysisImportInfos> reports = new ArrayList<>(List.of(
				new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.JUNIT).addReport("junit.xml", JUNIT)
						.build(),
				new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.JACOCO).addReport("jacoco.xml", JACOCO)
						.build()));
		// Extra reports are appended after JUnit and JaCoCo.
		reports.addAll(List.of(moreReports));
		sessionIndex.insertImportInfos(session, reports);
		// Only a committed session is integrated; the updated info is then written back under the
		// session's id.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
	}
}
