package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;

import com.melnevo.index.IndexServerStart;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Tests the {@link EAnalysisProfileVersion} migration chain: a profile of an older JSON version loaded through the
 * start's profile loader, and one of an XML version, whose steps run before the switch to JSON.
 */
class EAnalysisProfileVersionTest {

	/** The package of the engine's profile classes, whose qualified names are the XML element names. */
	private static final String INSTANCE = "org.solmerio.engine.index.configuration.instance.";

	/** The XML element of the version container that holds the stored profile as its payload. */
	private static final String CONTAINER = "com.melnevo.core.migration.MelnevoVersionContainer";

	@TempDir
	File dir;

	/** The content of a version 85 profile with one quality indicator holding the given groups. */
	private static String version85Profile(String name, String groups) {
		return "{\"version\": \"ANALYSIS_PROFILE_VERSION_85\", \"content\": {\"name\": \"" + name
				+ "\", \"languages\": [\"JAVA\"], \"tools\": [\"MELNEVO\"], \"options\": {}, \"qualityIndicators\": "
				+ "[{\"name\": \"Code Anomalies\", \"options\": {}, \"groups\": [" + groups + "]}]}}";
	}

	/**
	 * Task tags (86): the group is renamed, problem tags are added when task tags are on without a pattern;
	 * renamed finding (88); enablement copied to two new findings in a new group (95); all via the loader.
	 */
	@Test
	void jsonVersionProfileIsMigratedWhenLoaded() throws Exception {
		IndexServerStart start = new IndexServerStart();
		load(start, version85Profile("On", "{\"name\": \"Task tags\", \"options\": {\"Task tags\": \"yellow\", "
				+ "\"Task tag pattern\": \"\"}}, {\"name\": \"Bad Practice\", \"options\": {\"cqse-empty-block\": "
				+ "\"Red\", \"Each variable should be declared on a separate line\": \"Yellow\"}}"));
		load(start, version85Profile("Off",
				"{\"name\": \"Task tags\", \"options\": {\"Task tags\": \"off\", \"Task tag pattern\": \"\"}}"));

		AnalysisProfile on = start.getIndexLayer().openAnalysisProfileIndex().getValue("On");
		assertNull(AnalysisProfileUtils.getAnalysisGroup(on, "Task tags"));
		assertEquals("red", AnalysisProfileUtils.getOptionValue(on, "Task Tags", "Problem tags"));
		assertEquals("Yellow", AnalysisProfileUtils.getOptionValue(on, "Bad Practice",
				"Each variable should be declared in a separate statement"));
		assertEquals("Red", AnalysisProfileUtils.getOptionValue(on, "Imprecise Handling", "cqse-empty-catch-block"));
		assertEquals("Red",
				AnalysisProfileUtils.getOptionValue(on, "Imprecise Handling", "cqse-empty-try-finally-block"));

		AnalysisProfile off = start.getIndexLayer().openAnalysisProfileIndex().getValue("Off");
		assertFalse(AnalysisProfileUtils.getAnalysisGroup(off, "Task Tags").getOptionNames().contains("Problem tags"));
	}

	/** Writes the content to a new profile file and loads it through the start. */
	private void load(IndexServerStart start, String content) throws Exception {
		File file = File.createTempFile("profile", ".tsanalysisprofile", dir);
		Files.writeString(file.toPath(), content);
		start.load(file);
	}

	/**
	 * A version 39 (XML) profile file of one language with a PCLint global option and commented-out code enabled in
	 * the built-in group; its XML is the container's content, a JSON string.
	 */
	private static String version39Profile(String name, String language) {
		String xml = "<" + CONTAINER + "><payload class='" + INSTANCE + "AnalysisProfile'><name>" + name
				+ "</name><languages><ELanguage>" + language + "</ELanguage></languages><options class='linked-hash-map'>"
				+ "<entry><string>PCLint settings file</string><string>lint.lnt</string></entry></options>"
				+ "<qualityIndicators><" + INSTANCE + "QualityIndicator>"
				+ "<options class='linked-hash-map'/><groups><" + INSTANCE + "AnalysisGroup>"
				+ "<options class='linked-hash-map'><entry><string>Commented-out code</string><string>Yellow</string>"
				+ "</entry></options><name>General checks (built-in)</name></" + INSTANCE + "AnalysisGroup></groups>"
				+ "<name>Code Anomalies</name></" + INSTANCE + "QualityIndicator></qualityIndicators></payload></"
				+ CONTAINER + ">";
		return "{\"version\": \"ANALYSIS_PROFILE_VERSION_39\", \"content\": \"" + xml + "\"}";
	}

	/**
	 * XML profiles loaded through the start: the PCLint option is deleted (56); commented-out code is deleted for a COBOL-only profile (57); otherwise it
	 * moves to "Bad practice" (58), renamed to "Bad Practice" (79), and the XML becomes the profile's JSON (85); a
	 * MAGIK profile can't be migrated (40) and is not stored.
	 */
	@Test
	void xmlVersionProfileIsMigratedWhenLoaded() throws Exception {
		IndexServerStart start = new IndexServerStart();
		load(start, version39Profile("Java", "JAVA"));
		load(start, version39Profile("Cobol", "COBOL"));
		load(start, version39Profile("Magik", "MAGIK"));

		AnalysisProfileIndex index = start.getIndexLayer().openAnalysisProfileIndex();
		AnalysisProfile java = index.getValue("Java");
		assertEquals(Set.of(ELanguage.JAVA), java.getLanguages());
		assertTrue(java.getOptionNames().isEmpty());
		assertEquals("Yellow", AnalysisProfileUtils.getOptionValue(java, "Bad Practice", "Commented-out code"));
		assertNull(AnalysisProfileUtils.getAnalysisGroup(java, "General checks (built-in)"));
		assertNull(AnalysisProfileUtils.getOptionValue(index.getValue("Cobol"), "Bad Practice", "Commented-out code"));
		assertNull(index.getValue("Magik"));
	}

	/** Version 33 leaves an enabled "Missing braces" finding in its old group when a language is outside the moved set. */
	@Test
	void relocationKeepsFindingForLanguageOutsideAffectedSet() throws Exception {
		String xml = "<p><languages><ELanguage>MAGIK</ELanguage></languages><qualityIndicators><" + INSTANCE
				+ "QualityIndicator><groups><" + INSTANCE + "AnalysisGroup><options><entry><string>Missing braces for "
				+ "block statements</string><string>Yellow</string></entry></options><name>Code formatting</name></"
				+ INSTANCE + "AnalysisGroup></groups><name>Code Anomalies</name></" + INSTANCE
				+ "QualityIndicator></qualityIndicators></p>";
		String migrated = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_33.migrate(xml);
		assertTrue(migrated.contains("<name>Code formatting</name>"), migrated);
		assertTrue(migrated.contains("<string>Missing braces for block statements</string><string>Yellow</string>"), migrated);
	}
}
