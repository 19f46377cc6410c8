/*
 * Lints two JavaScript sources with the bundled ESLint, then parses the raw report with the report
 * reader as the synchronizer would. Each finding's group name is a rule name, which is looked up
 * in the ESLint mapping file to get its findings group. A file's four expected rules must be
 * found, each in the "ESLint problem" group, and no other rule may fire.
 */
package com.melnevo.index.findings.eslint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.tools.ESLintConfiguration;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Runs the ESLint that the build bundles (eslint.zip, with node on the PATH) through
 * {@link ESLintFindingsSynchronizer} on two files with known faults and reads its report as the synchronizer does.
 */
class ESLintFindingsSynchronizerTest {

	/** Each finding is in the findings group of a mapped ESLint rule of eslint:recommended. */
	@Test
	void findingsComeThroughMappings() throws Exception {
		// a.js declares a const it never uses; b.js compares with NaN against an undeclared x and
		// holds a debugger statement, so one file yields three rules.
		List<TokenElementInfo> files = List.of(
				new TokenElementInfo("src/a.js", ELanguage.JAVASCRIPT, "function first() {\n  const unused = 1;\n}\nfirst();\n",
						List.of(), List.of()),
				new TokenElementInfo("src/b.js", ELanguage.JAVASCRIPT, "if (x == NaN) {\n  debugger;\n}\n", List.of(),
						List.of()));
		// orElseThrow fails the test if executeLint returns an empty Optional.
		String report = new ESLintFindingsSynchronizer().executeLint(files).orElseThrow();

		// The reader's path lookup gets both paths as keys with empty values.
		InMemoryStore paths = new InMemoryStore();
		paths.put("src/a.js".getBytes(StandardCharsets.UTF_8), new byte[0]);
		paths.put("src/b.js".getBytes(StandardCharsets.UTF_8), new byte[0]);
		ListMap<String, IndexFinding> findings = new ESLintReportReader(new PathLookupIndex(paths)).parseReport(report);

		// mappings.get returns null for a rule absent from the file, and reading .group then
		// throws NullPointerException instead of failing the assertion.
		Map<String, CheckMapping> mappings = CheckMapping
				.readMappingsFromTsv(Resource.of(ESLintConfiguration.class, "eslint/check-mappings.tsv"));
		Set<String> found = new TreeSet<>();
		for (String path : findings.getKeys()) {
			findings.getCollection(path).forEach(finding -> found
					.add(path + ":" + mappings.get(finding.getGroupName()).group + ":" + finding.getGroupName()));
		}
		// The expected set has four entries.
		assertEquals(Set.of("src/a.js:ESLint problem:no-unused-vars", "src/b.js:ESLint problem:no-debugger",
				"src/b.js:ESLint problem:no-undef", "src/b.js:ESLint problem:use-isnan"), found);
	}
}
