/*
 * Runs the pylint checks extractor as a separate Java process, with a temporary folder as its
 * working directory. A shell script named pylint is first on the PATH and prints a fixed message
 * list. The mapping file already holds one mapped check. The test then reads what the extractor
 * left: the mapping file with the unmapped checks appended in listing order, and one Markdown
 * description file per check in the descriptions folder.
 */
package com.melnevo.index.findings.pylint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link PylintChecksExtractor#main(String...)} in its own process, in a folder laid out like the repository
 * (the tool works on paths relative to it), with a {@code pylint} on the PATH that lists a few messages.
 */
class PylintChecksExtractorTest {

	/**
	 * The text the pylint script prints: an emittable and a non-emittable section, each message on
	 * a line with name, code and title, followed by indented description lines; the W1514
	 * description spans two lines, the second a bare URL.
	 */
	private static final String LIST_MSGS = String.join("\n", "Emittable messages with current interpreter:",
			":unused-import (W0611): *Unused %s*", "  Used when an imported module or variable is not used.",
			":attribute-defined-outside-init (W0201): *Attribute %r defined outside __init__*",
			"  Used when an instance attribute is defined outside the __init__ method.",
			":unspecified-encoding (W1514): *Using open without explicitly specifying an encoding*",
			"  It is better to specify an encoding when calling open(). See", "  https://peps.python.org/pep-0597/", "",
			"Non-emittable messages with current interpreter:",
			":return-arg-in-generator (E0106): *Return with argument inside generator*",
			"  Used when a \"return\" statement with an argument is found in a generator, as ``next()`` ends it.",
			"");

	@TempDir
	Path root;

	/** Unmapped checks are appended to the mappings as uncategorized; every check gets its markdown description. */
	@Test
	void appendsUnmappedChecksAndWritesDescriptions() throws Exception {
		// The extractor works on paths relative to its working directory, so the mapping file sits
		// at the same relative path as in the repository.
		Path pylintDir = root.resolve("src/main/resources/com/melnevo/index/configuration/tools/pylint");
		Path mappings = pylintDir.resolve("check-mappings.tsv");
		Files.createDirectories(pylintDir);
		// Only W0611 is mapped, so the other three listed messages, the non-emittable E0106 among
		// them, count as unmapped.
		Files.writeString(mappings, "# header\nUnused Import (W0611)\tUnused import\tImports\tCode Anomalies\tAUTO\n");
		Path bin = Files.createDirectories(root.resolve("bin"));
		Files.writeString(root.resolve("msgs.txt"), LIST_MSGS);
		// The script only prints msgs.txt; the path is single-quoted for the shell, and the file
		// must be executable or the PATH lookup skips it.
		Files.writeString(bin.resolve("pylint"), "#!/bin/sh\ncat '" + root.resolve("msgs.txt") + "'\n");
		bin.resolve("pylint").toFile().setExecutable(true);

		// The child runs this JVM's java binary with the test's class path; merging stderr into
		// stdout gives one output text for failure messages.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PylintChecksExtractor.class.getName()).directory(root.toFile())
				.redirectErrorStream(true);
		// bin comes before the inherited PATH, so this script is found ahead of any installed
		// pylint.
		builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		// All output is read before waitFor, so a child that fills the pipe cannot block forever.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);

		assertEquals(List.of("# header", "Unused Import (W0611)\tUnused import\tImports\tCode Anomalies\tAUTO",
				"Attribute Defined Outside Init (W0201)\t\tTODO\tTODO\tIGNORED",
				"Unspecified Encoding (W1514)\t\tTODO\tTODO\tIGNORED", "Return Arg In Generator (E0106)\t\tTODO\tTODO\tIGNORED"),
				Files.readAllLines(mappings));
		Path descriptions = pylintDir.resolve("descriptions");
		// Four files: the already mapped W0611 gets its description too, not only the appended
		// checks.
		assertEquals(4, descriptions.toFile().list().length);
		assertEquals("Used when an instance attribute is defined outside the `__init__` method.",
				Files.readString(descriptions.resolve("Attribute Defined Outside Init (W0201).md")));
		// Indented lines are joined with a newline, open() becomes a code span and the URL is
		// wrapped in angle brackets; E0106's existing double backticks are left as they are.
		assertEquals("It is better to specify an encoding when calling `open()`. See\n<https://peps.python.org/pep-0597/>",
				Files.readString(descriptions.resolve("Unspecified Encoding (W1514).md")));
		assertEquals("Used when a \"return\" statement with an argument is found in a generator, as ``next()`` ends it.",
				Files.readString(descriptions.resolve("Return Arg In Generator (E0106).md")));
	}
}
