/*
 * Runs pylint as an external process on two Python files written to a temporary folder and
 * captures its standard output as a report. The report goes to the parser the factory creates for
 * Pylint reports, which resolves each reported absolute path through a path lookup built over the
 * two uniform paths. Each finding is then paired with the Pylint group its check mapping names,
 * and the test compares the set of path, group and check triples.
 */
package com.melnevo.index.report.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.tools.PylintConfiguration;
import com.melnevo.index.report.ReportParserFactory;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Runs pylint (on the PATH) on two files with known faults, with a message template that writes the report lines
 * {@link PyLintReportParser} reads, and parses the report with the parser the factory creates for Pylint reports.
 */
class PyLintReportParserTest {

	/**
	 * pylint fills the fields with Python format syntax, so the doubled braces print as single
	 * literal braces, giving lines such as { messageId: "E0602", line: 6, ... }.
	 */
	private static final String MESSAGE_TEMPLATE = "{{ messageId: \"{msg_id}\", line: {line}, message: \"{msg}\", "
			+ "absolutePath: \"{abspath}\", messageName: \"{symbol}\" }}";

	/**
	 * JUnit gives each test its own new folder and deletes it afterwards.
	 */
	@TempDir
	Path root;

	/** Each finding is in the findings group of a mapped Pylint check. */
	@Test
	void findingsComeThroughMappings() throws Exception {
		Files.createDirectories(root.resolve("src"));
		// a.py has no module docstring, an unused import and an undefined name, which yield C0114,
		// W0611 and E0602; b.py has a docstring, and its unused local yields only W0612.
		Files.writeString(root.resolve("src/a.py"), "import os\n\n\ndef first():\n    \"\"\"Undefined.\"\"\"\n    return nope\n");
		Files.writeString(root.resolve("src/b.py"),
				"\"\"\"Module b.\"\"\"\n\n\ndef second(value):\n    \"\"\"Unused.\"\"\"\n    unused = 1\n    return value\n");
		// With --score=n pylint leaves the score summary out of the report; the files are named
		// relative to the working folder root.
		Process process = new ProcessBuilder("pylint", "--score=n", "--msg-template=" + MESSAGE_TEMPLATE, "src/a.py",
				"src/b.py").directory(root.toFile()).start();
		// Standard output is read to its end before waitFor, so that pylint cannot block on a full
		// pipe.
		String report = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();

		// The store's keys are the project's uniform paths and the values are empty; the lookup
		// index resolves the report's absolute paths to these keys.
		InMemoryStore paths = new InMemoryStore();
		paths.put("src/a.py".getBytes(StandardCharsets.UTF_8), new byte[0]);
		paths.put("src/b.py".getBytes(StandardCharsets.UTF_8), new byte[0]);
		IReportParser parser = ReportParserFactory.createParser(EReportFormat.PYLINT);
		parser.init(null, null, new PathLookupIndex(paths), null, null, null, null);
		parser.parse(report);

		// The mappings are keyed by the finding's group name; a group without a mapping makes get
		// return null and the test fail.
		Map<String, CheckMapping> mappings = CheckMapping
				.readMappingsFromTsv(Resource.of(PylintConfiguration.class, PylintConfiguration.PYLINT_MAPPINGS_TSV));
		Set<String> found = new TreeSet<>();
		for (ExternalAnalysisImportInfoFindings info : parser.getInfos()
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			for (DetachedFinding finding : info.getData()) {
				found.add(info.getUniformPath() + ":" + mappings.get(finding.getGroupName()).group + ":"
						+ finding.getGroupName());
			}
		}
		// A set is compared, so the order of the findings and any duplicates do not matter.
		assertEquals(Set.of("src/a.py:Pylint convention:Missing Module Docstring (C0114)",
				"src/a.py:Pylint error:Undefined Variable (E0602)", "src/a.py:Pylint warning:Unused Import (W0611)",
				"src/b.py:Pylint warning:Unused Variable (W0612)"), found);
	}
}
