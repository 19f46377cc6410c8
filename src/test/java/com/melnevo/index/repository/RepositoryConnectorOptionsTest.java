package com.melnevo.index.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.IndexServerStart;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The options of a file-system connector, set in projects run from the start, show in what the repository steps
 * store: the reports of the report mapping, the mapped paths, languages and authors, the filtered content.
 */
class RepositoryConnectorOptionsTest {

	@TempDir
	static Path root;

	private static IndexServerStart start;

	/** Writes the repository (sources and the reports of a CI run) and the projects, and runs them. */
	@BeforeAll
	static void runProjects() throws Exception {
		Path repo = root.resolve("repo");
		Files.createDirectories(repo.resolve("src"));
		Files.createDirectories(repo.resolve("reports/ci"));
		Files.writeString(repo.resolve("src/app.py"),
				"import os\n\n\ndef first():\n    \"\"\"Undefined.\"\"\"\n    return nope\n");
		Files.writeString(repo.resolve("src/Main.java"), "public class Main {\n\t// BEGIN GENERATED\n\tint generated;\n"
				+ "\t// END GENERATED\n\tpublic static void main(String[] args) {\n\t}\n}\n");
		Files.writeString(repo.resolve("src/Gen.java"), "// @Generated(a, b)\npublic class Gen {\n}\n");
		Files.writeString(repo.resolve("src/Big.java"), "public class Big {\n" + "\tint field;\n".repeat(100) + "}\n");
		Files.writeString(repo.resolve("src/Script.jav"), "public class Script {\n}\n");
		// as pylint writes it with the message template PyLintReportParser reads
		String app = repo.resolve("src/app.py").toAbsolutePath().toString();
		Files.writeString(repo.resolve("reports/ci/pylint.txt"), "************* Module app\n"
				+ pylintLine("C0114", 1, "Missing module docstring", app, "missing-module-docstring")
				+ pylintLine("E0602", 6, "Undefined variable 'nope'", app, "undefined-variable"));
		Files.writeString(repo.resolve("reports/ci/TEST-CalcTest.xml"), "<testsuite name=\"com.example.CalcTest\">"
				+ "<testcase name=\"adds\" classname=\"com.example.CalcTest\"/><testcase name=\"divides\" "
				+ "classname=\"com.example.CalcTest\"><failure message=\"expected 2\">at CalcTest.java:12</failure>"
				+ "</testcase></testsuite>");
		writeProject("options", repo, "\"Included file names\": \"**.java, **.jav, **.py\","
				+ "\"Analysis report mapping\": \"**/pylint.txt -> PYLINT\\n**/TEST-*.xml -> junit\","
				+ "\"Partition Pattern\": \"reports/([^/]+)/\", \"Language mapping\": \"**/*.jav -> JAVA\","
				+ "\"Path transformation\": \"^src/ -> source/\", \"Path prefix transformation\": \"source/ -> code/\","
				+ "\"Author transformation\": \"(.+) -> Robert ($1)\", \"Branch transformation\": \"default -> main\","
				+ "\"Text filter\": \"(?s)// BEGIN GENERATED.*?// END GENERATED\","
				+ "\"Content exclude\": \"@Generated\\\\(a\\\\, b\\\\)\","
				+ "\"File-size exclude\": \"1KB\"");
		writeProject("library", repo, "\"Included file names\": \"**/Main.java\", \"Source library connector\": true");
		writeProject("reports", repo, "\"Analysis report mapping\": \"**/TEST-*.xml -> junit\","
				+ "\"Partition Pattern\": \"reports/([^/]+)/\"");
		start = new IndexServerStart();
		start.load(new File("examples/tools.tsanalysisprofile"));
		start.load(root.resolve("options.tsproject").toFile());
		start.load(root.resolve("library.tsproject").toFile());
		start.runProjects();
	}

	/** Returns a line of a pylint report. */
	private static String pylintLine(String id, int line, String message, String path, String name) {
		return "{ messageId: \"" + id + "\", line: " + line + ", message: \"" + message + "\", absolutePath: \"" + path
				+ "\", messageName: \"" + name + "\" }\n";
	}

	/** Writes the project of a file-system connector on the repository with the options. */
	private static void writeProject(String id, Path repo, String options) throws Exception {
		Files.writeString(root.resolve(id + ".tsproject"), "{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", "
				+ "\"content\": {\"name\": \"" + id + "\", \"publicIds\": [\"" + id + "\"], \"profile\": \"Example Tools\", "
				+ "\"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": \""
				+ repo.toString().replace("\\", "\\\\") + "\", " + options + "}}]}}");
	}

	/** The mapped pylint and JUnit reports give their findings and test results, in the partition of their folder. */
	@Test
	void reportsGiveFindingsAndTestResults() throws Exception {
		List<IndexFinding> findings = openAtHead("options", FindingsIndex.class, null).getFindings("external:ci",
				List.of("code/app.py")).get(0);
		assertEquals(List.of("Missing module docstring", "Undefined variable 'nope'"),
				findings.stream().map(DetachedFinding::getMessage).sorted().toList());
		List<TestExecutionWithPartition> tests = openAtHead("options", TestExecutionIndex.class, null)
				.getTestExecutionsForPartitionAndPaths(List.of(new PartitionAndPath("ci", "-test-/com/example/CalcTest/adds"),
						new PartitionAndPath("ci", "-test-/com/example/CalcTest/divides")));
		assertEquals(List.of(ETestExecutionResult.PASSED, ETestExecutionResult.FAILURE),
				tests.stream().map(test -> test.getTestExecution().getResult()).toList());
	}

	/**
	 * The content is stored under the transformed paths (reports not among it), in the mapped language; a file whose
	 * content is excluded (by a pattern with an escaped comma) and one above the size limit are filtered out
	 * completely, the text filter's region alone.
	 */
	@Test
	void contentIsMappedAndFiltered() throws Exception {
		TokenElementIndex content = openAtHead("options", TokenElementIndex.class, "content");
		assertEquals(List.of("code/Big.java", "code/Gen.java", "code/Main.java", "code/Script.jav", "code/app.py"),
				content.getAllKeys());
		assertEquals(ELanguage.JAVA, content.getValue("code/Script.jav").getLanguage());
		assertTrue(content.getValue("code/Gen.java").isFilteredCompletely());
		assertTrue(content.getValue("code/Big.java").isFilteredCompletely());
		TokenElementInfo main = content.getValue("code/Main.java");
		assertFalse(main.isFilteredCompletely());
		assertEquals("public class Main {\n\t\n\tpublic static void main(String[] args) {\n\t}\n}\n",
				main.getFilteredText());
	}

	/** The commit's log entry has the transformed author, on the transformed branch. */
	@Test
	void logHasTransformedAuthorAndBranch() throws Exception {
		List<RepositoryLogEntry> log = start.getIndexLayer().openProjectStorageSystem(resolve("options"))
				.openProjectIndex(RepositoryLogIndex.class, null).getEntries(0, Long.MAX_VALUE);
		assertEquals("Robert (" + System.getProperty("user.name") + ")", log.get(0).getAuthor());
		assertEquals("main", log.get(0).getCommit().getBranchName());
	}

	/** A source library connector's files are there to look up, not as content to analyze. */
	@Test
	void sourceLibraryIsOnlyLookedUp() throws Exception {
		assertNull(openAtHead("library", TokenElementIndex.class, "content").getValue("src/Main.java"));
		assertTrue(openAtHead("library", BasicTokenElementIndex.class, null).containsKey("src/Main.java"));
		assertEquals("src/Main.java", openAtHead("library", PathLookupIndex.class, null).lookupBestPath("Main.java")
				.orElseThrow());
	}

	/** A connector with a report mapping but no included file names, as validation accepts, imports the reports. */
	@Test
	void reportMappingAloneImportsReports() throws Exception {
		IndexServerStart reportsStart = new IndexServerStart();
		reportsStart.load(new File("examples/tools.tsanalysisprofile"));
		reportsStart.load(root.resolve("reports.tsproject").toFile());
		reportsStart.runProjects();
		InternalProjectId projectId = reportsStart.getIndexLayer().openProjectIndex()
				.resolveProject(new PublicProjectId("reports")).getInternalId();
		HistoryAccessOption atHead = HistoryAccessOption.readHead(reportsStart.getStepRunner().getHeadCommit(projectId)
				.getBranchName());
		assertEquals(ETestExecutionResult.PASSED, reportsStart.getIndexLayer().openRawProjectStorageSystem(projectId)
				.openProjectIndex(TestExecutionIndex.class, atHead).getTestExecutionsForPartitionAndPaths(
						List.of(new PartitionAndPath("ci", "-test-/com/example/CalcTest/adds"))).get(0).getTestExecution()
				.getResult());
	}

	/** Opens the index (on the store of the name, if given) of the project at the head of its default branch. */
	private static <T> T openAtHead(String project, Class<T> indexClass, String name) throws Exception {
		InternalProjectId projectId = resolve(project);
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openRawProjectStorageSystem(projectId);
		HistoryAccessOption atHead = HistoryAccessOption.readHead(head.getBranchName());
		return name == null ? storageSystem.openProjectIndex(indexClass, atHead)
				: storageSystem.openProjectIndex(indexClass, name, atHead);
	}

	/** Returns the internal id of the project. */
	private static InternalProjectId resolve(String publicId) throws Exception {
		return start.getIndexLayer().openProjectIndex().resolveProject(new PublicProjectId(publicId)).getInternalId();
	}
}
