package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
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

	/**
	 * The profile enabling the outside tools loads, and each tool contributes its finding groups. SonarLint is not in
	 * it: enabling it also configures the SonarLint C# runner, which needs a dotnet host; its groups are checked in the
	 * template of a Java profile with SonarLint.
	 */
	@Test
	void loadsProfileWithOutsideTools() throws Exception {
		IndexServerStart start = new IndexServerStart();
		File profileFile = new File("examples/tools.tsanalysisprofile");

		assertEquals("Successfully loaded: " + profileFile, start.load(profileFile));
		AnalysisProfile profile = start.getIndexLayer().openAnalysisProfileIndex().getValue("Example Tools");
		Set<String> groups = getGroupNames(AnalysisProfileUtils.getTemplateForProfile(profile,
				start.getIndexLayer().openGlobalStorageSystem()));
		for (String group : List.of("Pylint error", "Cppcheck error", "Clang-Tidy clang-analyzer", "ESLint problem")) {
			assertTrue(groups.contains(group), group + " missing in " + groups);
		}
		Set<String> sonarLintGroups = getGroupNames(ConfigRegistry.getInstance().createConfigurationTemplate(
				List.of(ELanguage.JAVA), List.of(EAnalysisTool.SONAR_LINT), start.getIndexLayer().openGlobalStorageSystem()));
		assertTrue(sonarLintGroups.contains("SonarLint bug"), sonarLintGroups.toString());
	}

	/** Returns the names of the analysis groups of the template. */
	private static Set<String> getGroupNames(ConfigurationTemplate template) {
		return template.getAnalysisGroups().stream().map(AnalysisGroupDescriptor::getName).collect(Collectors.toSet());
	}
}
