package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link SonarLintRulesExtractor#main(String...)} in its own process, in a folder laid out like the repository
 * (the tool works on paths relative to it) whose resource folder comes first on the class path, as the mappings do in
 * the program. The analyzer plugin under META-INF/sonar is {@link SonarLintTestPlugin}, packed into a jar here.
 */
class SonarLintRulesExtractorTest {

	/**
	 * A rule already in the mappings, as five tab-separated columns; the tool must leave it as it
	 * is and where it is.
	 */
	private static final String MAPPED = "Mapped rule (java:S100)\tMapped rule\tNaming\tCode Anomalies\tAUTO";

	@TempDir
	Path root;

	/** The rules of the plugins that are not mapped yet are appended as uncategorized. */
	@Test
	void appendsUnmappedRules() throws Exception {
		Path resources = root.resolve("src/main/resources");
		// The tool rewrites this file, and the test reads the same file back afterwards.
		Path mappings = resources.resolve("com/melnevo/index/configuration/tools/message/sonarlint/check-mappings.tsv");
		Files.createDirectories(mappings.getParent());
		Files.writeString(mappings, "# header\n" + MAPPED + "\n");
		Path tmp = Files.createDirectories(root.resolve("tmp"));
		Path plugins = root.resolve("plugins");
		// The plugins folder is on the class path, so the jar is found as a resource under
		// META-INF/sonar.
		writePluginJar(Files.createDirectories(plugins.resolve("META-INF/sonar")).resolve("test-plugin.jar"));

		// A separate JVM whose working directory is root, so relative paths resolve there. The
		// resources come first on the class path, so the mapping file found is the one written
		// above and not the project's own.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.io.tmpdir=" + tmp, "-cp", String.join(File.pathSeparator, resources.toString(),
						plugins.toString(), System.getProperty("java.class.path")),
				SonarLintRulesExtractor.class.getName()).directory(root.toFile()).redirectErrorStream(true).start();
		// Read all output before waiting: stderr is merged into stdout, and a full pipe would
		// block the child so waitFor never returns.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);

		assertEquals(List.of("# header", MAPPED, "Unmapped rule (java:S101)\t\tTODO\tTODO\tIGNORED"),
				Files.readAllLines(mappings), output);
	}

	/** Packs {@link SonarLintTestPlugin} into a plugin jar with the manifest entries SonarLint loads plugins by. */
	private static void writePluginJar(Path jar) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Plugin-Key", "java");
		attributes.putValue("Plugin-Class", SonarLintTestPlugin.class.getName());
		attributes.putValue("Plugin-Name", "Test rules");
		// SonarLint skips a java plugin older than 5.13.1 and one needing a plugin API newer than 9.5.
		attributes.putValue("Plugin-Version", "99.0");
		attributes.putValue("Sonar-Version", "9.5");
		// The entry path mirrors the package, so the class loads from the jar under its name.
		String entry = SonarLintTestPlugin.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
				InputStream in = SonarLintTestPlugin.class.getResourceAsStream("/" + entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
	}
}
