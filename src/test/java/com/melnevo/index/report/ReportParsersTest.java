package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.configuration.tools.FindbugsConfiguration;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * Reads small reports of the finding formats and a compilation database through the parsers that
 * {@link ReportParserFactory} creates, with a path lookup that maps paths under {@code /home/ci/build/} into the
 * project.
 */
class ReportParsersTest {

	/** pylint's output of a message template with unquoted field names; a quote in a message is escaped. */
	@Test
	void pylint() throws Exception {
		// The first message holds bare double quotes around x. The expected finding keeps them, so
		// the parser must not end the message at the first inner quote. The "*************" module
		// header line yields no finding.
		String report = "************* Module app.calc\n"
				+ "{messageId: \"C0103\", line: 3, message: \"Variable name \"x\" doesn't conform to snake_case\","
				+ " absolutePath: \"/home/ci/build/app/calc.py\", messageName: \"invalid-name\"}\n"
				+ "{messageId: \"W0611\", line: 1, message: \"Unused import os\", absolutePath:"
				+ " \"/home/ci/build/app/calc.py\", messageName: \"unused-import\"}\n";
		// Each finding reads as group name with ID, then the path after the lookup strips
		// "/home/ci/build/", then the start and end line, then the message.
		assertEquals(List.of("Pylint/Invalid Name (C0103) @ app/calc.py:3-3: Variable name \"x\" doesn't conform to"
				+ " snake_case", "Pylint/Unused Import (W0611) @ app/calc.py:1-1: Unused import os"),
				findings(EReportFormat.PYLINT, report));
	}

	/** A jQAssistant report: the failed constraint gives a finding at its result's source, the passed concept none. */
	@Test
	void jqassistant() throws Exception {
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<jqassistant-report xmlns=\"http://schemas.jqassistant.org/report/v1.8\"><group id=\"default\">"
				+ "<concept id=\"layer:Layers\"><description>Layers are known.</description><status>success</status>"
				+ "</concept><constraint id=\"layer:NoCycles\"><description>Layers must not cycle.</description>"
				+ "<result><columns count=\"1\" primary=\"Type\"><column>Type</column></columns><rows count=\"1\">"
				+ "<row><column name=\"Type\"><element language=\"Java\">Type</element><source fileName=\"app/A.java\""
				+ " startLine=\"3\" endLine=\"9\"/><value>app.A</value></column></row></rows></result>"
				+ "<status>failure</status><severity level=\"2\">major</severity></constraint></group>"
				+ "</jqassistant-report>";
		assertEquals(List.of("Architecture Guidelines/jqassistant.failure @ app/A.java:3-9: jQAssistant Failure:"
				+ " Layers must not cycle."), findings(EReportFormat.JQASSISTANT, report));
	}

	/** A Cppcheck 2.10 XML v2 report: the error cppcheck reports without a location is skipped. */
	@Test
	void cppcheck() throws Exception {
		// The first error's second location becomes its secondary location "[src/a.c:3-3]". The
		// second error has no location element and yields no finding.
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results version=\"2\">\n"
				+ "    <cppcheck version=\"2.10\"/>\n    <errors>\n"
				+ "        <error id=\"nullPointer\" severity=\"error\" msg=\"Null pointer dereference: p\""
				+ " verbose=\"Null pointer dereference: p\" cwe=\"476\" file0=\"src/a.c\">\n"
				+ "            <location file=\"src/a.c\" line=\"4\" column=\"13\" info=\"Null pointer dereference\"/>\n"
				+ "            <location file=\"src/a.c\" line=\"3\" column=\"14\" info=\"Assignment &apos;p=NULL&apos;,"
				+ " assigned value is 0\"/>\n            <symbol>p</symbol>\n        </error>\n"
				+ "        <error id=\"missingIncludeSystem\" severity=\"information\" msg=\"Cppcheck cannot find all the"
				+ " include files (use --check-config for details)\" verbose=\"Cppcheck cannot find all the include"
				+ " files.\"/>\n    </errors>\n</results>\n";
		assertEquals(List.of("Cppcheck/nullPointer @ src/a.c:4-4: Null pointer dereference: p [src/a.c:3-3]"),
				findings(EReportFormat.CPPCHECK, report));
	}

	/**
	 * A FindBugs report with and one without messages: each finding is in the group of a FindBugs rule (its short
	 * description), carries its bug type as rule ID and its long message, else its short description, as message; a
	 * bug without type is refused.
	 */
	@Test
	void findbugs() throws Exception {
		// The second bug has no ShortMessage or LongMessage. Its expected message, "Method invokes
		// System.exit(...)", therefore comes from the DM_EXIT rule known to the parser, not from
		// the report.
		String report = "<BugCollection><BugInstance type=\"DM_DEFAULT_ENCODING\"><ShortMessage>Reliance on default"
				+ " encoding</ShortMessage><LongMessage>Found reliance on default encoding</LongMessage>"
				+ "<SourceLine sourcepath=\"app/A.java\" start=\"3\" end=\"3\"/></BugInstance><BugInstance"
				+ " type=\"DM_EXIT\"><SourceLine sourcepath=\"app/A.java\" start=\"5\" end=\"5\"/></BugInstance>"
				+ "</BugCollection>";
		// The names of FindbugsConfiguration's finding descriptors; each finding's group name must
		// be one of them.
		List<String> rules = new FindbugsConfiguration().getFindingDescriptors().stream()
				.map(FindingDescriptor::getName).toList();
		List<String> findings = new ArrayList<>();
		for (ExternalAnalysisImportInfoFindings info : parse(EReportFormat.FINDBUGS, report)
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			for (DetachedFinding finding : info.getData()) {
				findings.add(rules.contains(finding.getGroupName()) + " " + finding.getProperties().get("Rule ID") + " "
						+ finding.getMessage());
			}
		}
		assertEquals(List.of("true DM_DEFAULT_ENCODING Found reliance on default encoding",
				"true DM_EXIT Method invokes System.exit(...)"), findings);
		// A BugInstance without a type attribute fails the whole parse.
		assertThrows(ReportParserException.class, () -> parse(EReportFormat.FINDBUGS,
				"<BugCollection><BugInstance><SourceLine sourcepath=\"app/A.java\"/></BugInstance></BugCollection>"));
	}

	/**
	 * A build root that ends in the folder its file's uniform path starts with: include paths under the build root
	 * map to that folder.
	 */
	@Test
	void compilationDatabase() throws Exception {
		// The absolute include path is mapped by the lookup to "native/include". The relative
		// "-Ilib" is resolved against the entry's directory and gives "native/lib". "-DMODE=2" and
		// "-c" are not include paths.
		String report = "[{\"directory\": \"/home/ci/build/native\", \"file\": \"/home/ci/build/native/src/a.c\","
				+ " \"command\": \"cc -I/home/ci/build/native/include -Ilib -DMODE=2 -c src/a.c\"}]";
		ExternalAnalysisImportInfoCompilationCommand info = parse(EReportFormat.COMPILATION_DATABASE, report)
				.filterByType(ExternalAnalysisImportInfoCompilationCommand.class).get(0);
		// The include paths are read through reflection from CompilationCommand's "includePath"
		// field; setAccessible lets the test read it whatever its access.
		Field includePath = CompilationCommand.class.getDeclaredField("includePath");
		includePath.setAccessible(true);
		assertEquals("native/src/a.c", info.getUniformPath());
		assertEquals(List.of("native/include", "native/lib"),
				((IncludePathDetail) includePath.get(info.getData())).getIncludePath());
	}

	/** Returns the findings the parser of the format reads from the report, with their secondary locations. */
	private static List<String> findings(EReportFormat format, String report) throws Exception {
		List<String> findings = new ArrayList<>();
		for (ExternalAnalysisImportInfoFindings info : parse(format, report)
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			for (DetachedFinding finding : info.getData()) {
				// Secondary locations are appended only when present, so expected strings for
				// findings without them carry no trailing list.
				String secondary = finding.getSecondaryLocations().isEmpty() ? "" : " " + finding.getSecondaryLocations();
				findings.add(finding + secondary);
			}
		}
		return findings;
	}

	/** Parses the report with the parser of the format. */
	private static ExternalAnalysisImportInfos parse(EReportFormat format, String report) throws Exception {
		IReportParser parser = ReportParserFactory.createParser(format);
		// The lookup always returns a path: replaceFirst leaves a path outside "/home/ci/build/"
		// unchanged rather than refusing it.
		parser.init(null, null, path -> Optional.of(path.replaceFirst("^/home/ci/build/", "")), null, null, null,
				null);
		parser.parse(report, null);
		return parser.getInfos();
	}
}
