package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests {@link IndexServerStart}: the sample profile and project load through the registered file loaders. */
class IndexServerStartTest {

	/** The profile is stored under its name, then the project that uses it is created. */
	@Test
	void loadsSampleProfileAndProject() throws Exception {
		IndexServerStart start = new IndexServerStart();
		File profileFile = new File("examples/example.tsanalysisprofile");
		File projectFile = new File("examples/example.tsproject");

		assertEquals("Successfully loaded: " + profileFile, start.load(profileFile));
		AnalysisProfile profile = start.getIndexLayer().openAnalysisProfileIndex().getValue("Example Java");
		assertEquals("[JAVA]", profile.getLanguages().toString());

		assertEquals("Successfully loaded: " + projectFile, start.load(projectFile));
		assertTrue(start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("example"))
				.isPresent());
	}
}
