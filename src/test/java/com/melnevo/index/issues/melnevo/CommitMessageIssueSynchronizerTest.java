/*
 * Loads an example profile and a project whose single connector takes issue ids from commit
 * messages. It writes two repository log entries straight into the project's storage, then runs
 * the project's steps with a step runner. It reads the two resulting issues back by id. The
 * expected author and creation time come from the first commit that names each id.
 */
package com.melnevo.index.issues.melnevo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.issues.IssueIndex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Runs the triggers of a project with a commit message issue tracker as the engine runs them. */
class CommitMessageIssueSynchronizerTest {

	@TempDir
	File tempDir;

	/** The issue ids in the messages of the repository log become issues, created by the first commit's author. */
	@Test
	void createsIssuesNamedInCommitMessages() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// A relative path, resolved against the working directory; loaded first so the project's
		// profile name, Example Java, can be found.
		start.load(new File("examples/example.tsanalysisprofile"));
		File project = new File(tempDir, "issues.tsproject");
		// The Java literal "\\\\d" becomes \\d in the JSON, which JSON parsing turns into \d, so
		// the pattern is (PROJ-\d+).
		Files.writeString(project.toPath(), "{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", \"content\": {\"name\": "
				+ "\"Issues\", \"publicIds\": [\"issues\"], \"profile\": \"Example Java\", \"connectors\": [{\"type\": "
				+ "\"Commit Message Issues\", \"options\": {\"Issue ID pattern in commit messages\": \"(PROJ-\\\\d+)\"}}]}}",
				StandardCharsets.UTF_8);
		// load returns a status string; comparing it makes a failed load stop the test here.
		assertEquals("Successfully loaded: " + project, start.load(project));
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.tryResolveProject(new PublicProjectId("issues")).get().getInternalId();
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		RepositoryLogIndex log = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		// r1 (alice, 1000) names PROJ-1; r2 (bob, 2000) names PROJ-2 and PROJ-1 again, so PROJ-1
		// must keep alice and 1000 rather than take the later commit.
		log.setEntry(new RepositoryLogEntry("r1", new CommitDescriptor("main", 1000), "PROJ-1: fix", "alice", 0, 1, 0,
				"repo"));
		log.setEntry(new RepositoryLogEntry("r2", new CommitDescriptor("main", 2000), "PROJ-2, see PROJ-1", "bob", 0, 1,
				0, "repo"));

		// The lock function returns a new lock for each call, so no lock is shared between names.
		StepRunner runner = new StepRunner(start.getIndexLayer(), name -> new ReentrantLock(),
				new InstanceConfiguration());
		// the issue step, stored first, runs again once the mapping step after it mapped the commits to issues
		runner.runProject(projectId);

		// The issues come back in the order of the requested ids, so index 0 is PROJ-1 and index 1
		// is PROJ-2.
		List<MelnevoIssue> issues = storageSystem.openProjectIndex(IssueIndex.class, null)
				.getIssues(List.of(new MelnevoIssueId("issues1", "PROJ-1"), new MelnevoIssueId("issues1", "PROJ-2")));
		// PROJ-1 keeps alice and 1000 even though bob's later commit also names it.
		assertEquals("alice", issues.get(0).getAuthor());
		assertEquals(1000, issues.get(0).getCreated());
		// PROJ-2 appears only in r2, so it gets bob and 2000.
		assertEquals("bob", issues.get(1).getAuthor());
		assertEquals(2000, issues.get(1).getCreated());
	}
}
