package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link SonarLintRulesExtractor#main(String...)} in its own process, in a folder laid out like the repository
 * (the tool works on paths relative to it) whose resource folder comes first on the class path, as the mappings do in
 * the program. Needs the SonarLint Java plugin that the build bundles under META-INF/sonar.
 */
class SonarLintRulesExtractorTest {

	private static final String MAPPED = "Method names should comply with a naming convention (java:S100)\tMethod names"
			+ "\tNaming\tCode Anomalies\tAUTO";

	@TempDir
	Path root;

	/** The rules of the bundled plugins that are not mapped yet are appended as uncategorized. */
	@Test
	void appendsUnmappedRules() throws Exception {
		Path resources = root.resolve("002_com/src/main/resources");
		Path mappings = resources.resolve("com/melnevo/index/configuration/tools/message/sonarlint/check-mappings.tsv");
		Files.createDirectories(mappings.getParent());
		Files.writeString(mappings, "# header\n" + MAPPED + "\n");
		Path tmp = Files.createDirectories(root.resolve("tmp"));

		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.io.tmpdir=" + tmp, "-cp", resources + File.pathSeparator + System.getProperty("java.class.path"),
				SonarLintRulesExtractor.class.getName()).directory(root.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);

		List<String> lines = Files.readAllLines(mappings);
		assertEquals(List.of("# header", MAPPED), lines.subList(0, 2));
		assertTrue(lines.contains("Class names should comply with a naming convention (java:S101)\t\tTODO\tTODO\tIGNORED"),
				output);
		assertEquals(1, lines.stream().filter(line -> line.contains("(java:S100)")).count());
	}
}
