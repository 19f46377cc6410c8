/*
 * Configures a Java-only project so that the SonarLint trigger's checks parameter holds the
 * selected checks. It then fills the runner's fields by reflection, as the engine fills them, and
 * calls execute. The two sources live in an in-memory content index and are marked as changed
 * through the content delta. The findings index is the one object the test keeps, so after execute
 * it reads the stored "sonarlint" findings for both paths from it. It then requires at least one
 * expected rule per file.
 */
package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Runs {@link SonarLintRunner} with the analyzers the build bundles (META-INF/sonar) as the engine runs the trigger of
 * {@link SonarLintConfiguration}: its indexes and parameters are filled in, then it is executed, on two Java files with
 * known faults.
 */
class SonarLintRunnerTest {

	@TempDir
	Path workspace;

	/** The faults are found as the mapped checks the trigger selects. */
	@Test
	void findsFaultsOfJavaFiles() throws Exception {
		// The property points the runner's workspace at the JUnit folder and stays set in the JVM
		// after the test.
		System.setProperty("melnevo.workspace", workspace.toString());
		ProjectCreationProxy proxy = new ProjectCreationProxy(Set.of(ELanguage.JAVA), null, Collections.emptyList());
		new SonarLintConfiguration().configureProject(proxy);
		// get(0) takes the first trigger that SonarLintConfiguration added; its checks parameter
		// is copied into a mutable list before it is set on the runner.
		List<String> checks = proxy.getTriggers().get(0).getParameters().get(SonarLintRunner.CHECKS_PARAMETER);

		// Sources are keyed by their path; the same paths appear in the content delta and in the
		// findings query below.
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("src/First.java", new TokenElementInfo("src/First.java", ELanguage.JAVA,
				"class First {\n  boolean same(int x) {\n    return x == x;\n  }\n}\n", List.of(), List.of()));
		content.setValue("src/Second.java", new TokenElementInfo("src/Second.java", ELanguage.JAVA,
				"class Second {\n  int count() {\n    int unused = 1;\n    return 2;\n  }\n}\n", List.of(), List.of()));
		// The runner writes into this index, and the test reads its results back from it after
		// execute.
		FindingsIndex findingsIndex = new FindingsIndex(new InMemoryStore());
		// Every field that execute uses is set by name before it runs; a name that matches no
		// field fails the test in set.
		SonarLintRunner runner = new SonarLintRunner();
		set(runner, "contentDelta", KeyDelta.fromStrings(List.of("src/First.java", "src/Second.java"), List.of()));
		set(runner, "contentIndex", content);
		set(runner, "pathLookupIndex", new PathLookupIndex(new InMemoryStore()));
		set(runner, "findingsSchemaIndex", new FindingsSchemaIndex(new InMemoryStore()));
		set(runner, "findingsIndex", findingsIndex);
		set(runner, "findingsCacheIndex", new SonarLintFindingCacheIndex(new InMemoryStore()));
		set(runner, "serverOptionIndex", new ServerOptionIndex(new InMemoryStore()));
		set(runner, "selectedChecks", new ArrayList<>(checks));
		runner.execute();

		Set<String> found = new TreeSet<>();
		List<String> paths = List.of("src/First.java", "src/Second.java");
		// The returned lists line up with paths by index, which is why the loop below walks both
		// by i.
		List<ArrayList<IndexFinding>> stored = findingsIndex.getFindings("sonarlint", paths);
		for (int i = 0; i < paths.size(); i++) {
			for (IndexFinding finding : stored.get(i)) {
				found.add(paths.get(i) + ":" + finding.getGroupName());
			}
		}
		// containsAll rather than equality, so further rules firing on the same code do not fail
		// the test; the message lists everything found.
		assertTrue(found.containsAll(Set.of(
				"src/First.java:Identical expressions should not be used on both sides of a binary operator (java:S1764)",
				"src/Second.java:Unused local variables should be removed (java:S1481)")), found.toString());
	}

	/** Fills a field of the step as the engine does. */
	private static void set(Object step, String name, Object value) throws ReflectiveOperationException {
		// A null result is turned into NoSuchFieldException, so a misspelled field name fails the
		// test instead of leaving the runner unset.
		Field field = ReflectionUtils.getField(step.getClass(), name);
		if (field == null) {
			throw new NoSuchFieldException(name);
		}
		// setAccessible lets the value be written even if the field is not public.
		field.setAccessible(true);
		field.set(step, value);
	}
}
