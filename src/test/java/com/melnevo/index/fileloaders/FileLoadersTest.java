/*
 * Checks the start's file loaders on bad input written into a temporary directory. Each case
 * expects an IOException, with the underlying error as its cause where the case has one. Each case
 * also checks that the index the failed file would have filled stays without it.
 */
package com.melnevo.index.fileloaders;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests the file loaders' error paths as the start hits them; a failed load stores nothing. */
class FileLoadersTest {

	@TempDir
	File tempDir;

	/** A file without loader fails; a profile of an unknown version fails with the migration error. */
	@Test
	void rejectsUnknownExtensionAndProfileVersion() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// No loader handles the .txt extension, so loading fails before the content is read.
		assertThrows(IOException.class, () -> start.load(write("notes.txt", "{}")));

		// The version name is not one the profile migration knows, so the IOException wraps the
		// migration error.
		IOException error = assertThrows(IOException.class, () -> start.load(write("p.tsanalysisprofile",
				"{\"version\": \"ANALYSIS_PROFILE_VERSION_999\", \"content\": {\"name\": \"P\"}}")));
		assertInstanceOf(MigrationException.class, error.getCause());
		// The failed profile was not stored, so the profile index has no keys at all.
		assertTrue(start.getIndexLayer().openAnalysisProfileIndex().getAllKeys().isEmpty());
	}

	/** A project naming a missing profile, or a connector the licence gate kept out, is not created. */
	@Test
	void projectLoaderRejectsMissingProfileAndUnlicensedConnector() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// The example profile exists afterwards, so only the project naming "Missing" lacks its
		// profile.
		start.load(new File("examples/example.tsanalysisprofile"));

		IOException error = assertThrows(IOException.class,
				() -> start.load(write("a.tsproject", project("a", "Missing", ""))));
		assertInstanceOf(ProjectConfigurationException.class, error.getCause());
		// Project b names the loaded profile, so its failure comes from the Git connector alone.
		error = assertThrows(IOException.class, () -> start.load(
				write("b.tsproject", project("b", "Example Java", "{\"type\": \"Git\", \"options\": {}}"))));
		// The message of the cause is passed as the assertion message, so a failure shows what was
		// said instead.
		assertTrue(error.getCause().getMessage().contains("Git"), error.getCause().getMessage());

		// Neither rejected project can be resolved by its public id.
		assertFalse(start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("a")).isPresent());
		assertFalse(start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("b")).isPresent());
	}

	private File write(String name, String content) throws IOException {
		File file = new File(tempDir, name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	private static String project(String id, String profile, String connector) {
		// The connector text is pasted into the list as it is, so an empty string gives a project
		// without connectors.
		return "{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", \"content\": {\"name\": \"" + id
				+ "\", \"publicIds\": [\"" + id + "\"], \"profile\": \"" + profile + "\", \"connectors\": [" + connector
				+ "]}}";
	}
}
